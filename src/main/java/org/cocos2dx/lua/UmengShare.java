/*
 * Keeps the UmengAdapter passed to init in a static field; each init replaces the earlier one.
 */
package org.cocos2dx.lua;

import org.cocos2dx.utils.UmengAdapter;

public class UmengShare {

    private static UmengAdapter sAdapter;

    public static void init(UmengAdapter adapter){
        sAdapter = adapter;
    }

    public static void shareContent(String content){


    }
}
