/*
 * A mutable pair of strings for a support contact: name carries the id and address the display
 * name.
 */
package app.model;

/**
 * A support contact: name holds the contact's id, address its display name.
 */
public class Sender {
    private String name;
    private String address;

    public Sender() {
    }

    /**
     * The arguments follow the same order: the id first, then the display name.
     */
    public Sender(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
