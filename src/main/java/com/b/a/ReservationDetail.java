package com.b.a;

/**
 * Holder of text fields plus sequence and priority. Sequence and priority can only be set from
 * this class, not read, and all strings start null.
 */
public class ReservationDetail {
    int sequence;
    int priority;
    String title;
    String subtitle;
    String detail;
    String note;
    String label;
    String code;
    String extra;
    

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setPriority(int priority) { this.priority = priority; }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
