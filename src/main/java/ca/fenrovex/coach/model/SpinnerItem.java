package ca.fenrovex.coach.model;

/**
 * One spinner entry: the id that is stored and sent, and the label that is shown.
 */
public class SpinnerItem {
    public String id;
    public String label;

    public SpinnerItem(String id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
