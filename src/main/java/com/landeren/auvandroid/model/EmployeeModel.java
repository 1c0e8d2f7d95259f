/*
 * Mutable record for one employee: a Long id, a user id and name, an id-card string, two int
 * fields named pickup and door, the facedata, photo and rect strings, and an isFaceData int. The
 * fields are public and also have getters and setters, so both paths read and write the same
 * state. The full-argument constructor sets every field. The no-argument constructor leaves
 * references null and ints at 0.
 */
package com.landeren.auvandroid.model;

public class EmployeeModel {
    /**
     * A boxed Long, so id can be null, unlike the int fields, which default to 0.
     */
    public Long id;
    public String userid;
    public String username;
    public String idcard;
    public int pickup;
    public int door;
    public String facedata;
    public String photo;
    public String rect;
    public int isFaceData;

    /**
     * Arguments must follow the declared order. pickup and door are adjacent ints, and facedata,
     * photo and rect are adjacent strings, so swapped arguments still compile.
     */
    public EmployeeModel(Long id, String userid, String username, String idcard, int pickup, int door, String facedata, String photo, String rect, int isFaceData) {
        this.id = id;
        this.userid = userid;
        this.username = username;
        this.idcard = idcard;
        this.pickup = pickup;
        this.door = door;
        this.facedata = facedata;
        this.photo = photo;
        this.rect = rect;
        this.isFaceData = isFaceData;
    }

    public EmployeeModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPickup() {
        return pickup;
    }

    public void setPickup(int pickup) {
        this.pickup = pickup;
    }

    public int getDoor() {
        return door;
    }

    public void setDoor(int door) {
        this.door = door;
    }

    public String getFacedata() {
        return facedata;
    }

    public void setFacedata(String facedata) {
        this.facedata = facedata;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getRect() {
        return rect;
    }

    public void setRect(String rect) {
        this.rect = rect;
    }

    public int getIsFaceData() {
        return isFaceData;
    }

    public void setIsFaceData(int isFaceData) {
        this.isFaceData = isFaceData;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not. A null string prints as the
        // word null inside the quotes, for example userid='null'. All ten fields are included,
        // facedata and photo among them.
        return "Employee{" +
                "id=" + id +
                ", userid='" + userid + '\'' +
                ", username='" + username + '\'' +
                ", idcard='" + idcard + '\'' +
                ", pickup=" + pickup +
                ", door=" + door +
                ", facedata='" + facedata + '\'' +
                ", photo='" + photo + '\'' +
                ", rect='" + rect + '\'' +
                ", isFaceData=" + isFaceData +
                '}';
    }
}
