/*
 * Mutable holder for an address split into street type, name and number, floor, block, door and
 * stairs, plus int sequence and priority values. All address parts are strings, so the street
 * number and floor are kept as text.
 */
package com.b.a;

public class ReservationDetail {
    int sequence;
    int priority;
    String streetType;
    String streetName;
    String streetNumber;
    String floor;
    String block;
    String door;
    String stairs;
    

    public String getStreetType() {
        return streetType;
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    /**
     * Sequence and priority have setters but no getters in this class; other classes in the same
     * package can still read the package-private fields.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setPriority(int priority) { this.priority = priority; }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoor() {
        return door;
    }

    public void setDoor(String door) {
        this.door = door;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getStairs() {
        return stairs;
    }

    public void setStairs(String stairs) {
        this.stairs = stairs;
    }
}
