/*
 * Plain holder for an item with an int id and a description, amount and date kept as strings;
 * values come in only through the setters and none of them is checked.
 */
package com.b.a;

public class ItemRecord {
    int id;
    String description;
    String amount;
    String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }


}
