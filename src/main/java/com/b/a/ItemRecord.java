package com.b.a;

/**
 * Plain holder of an id and three strings. Nothing here sets or checks them, so they may be null
 * and id may be 0.
 */
public class ItemRecord {
    int id;
    String code;
    String label;
    String extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }


}
