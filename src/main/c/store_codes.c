/* The native library store_codes: ChannelManager.storeCode() answers the code of the store this
 * build is for. This build is for Google Play, the default payment channel. */
#include <jni.h>

#define STORE_CODE "googleplay"

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lua_ChannelManager_storeCode(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, STORE_CODE);
}
