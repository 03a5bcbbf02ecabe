package net.syrofen.firmtouch;

/* For JSON serialization */

@SuppressWarnings("WeakerAccess")
class FTGesture {
    /**
     * Field names must match the keys in the stored gesture JSON.
     */
    public String label;
    public String sequence;
    public String letter;
    public String pos;
    public String action;
    public String desc;
    public String desc_ru; // Description in Russian
}
