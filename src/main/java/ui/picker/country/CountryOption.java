/*
 * One picker row: a label to show and a listener that select calls.
 */
package ui.picker.country;

/**
 * One row of the country picker: its label and what a pick of it runs.
 */
public class CountryOption {

    public interface OnCountrySelected {
        void onSelected();
    }

    private final String label;
    private final OnCountrySelected listener;

    public CountryOption(String label, OnCountrySelected listener) {
        this.label = label;
        this.listener = listener;
    }

    public String getLabel() {
        return label;
    }

    public void select() {
        // Runs the listener on each pick; nothing guards against a pick being repeated.
        listener.onSelected();
    }
}
