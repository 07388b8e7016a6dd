/*
 * One SMS purchase order as PayCodes.createOrder builds it: the number the message goes to, the
 * message text, how many messages make up the charge, the description shown to the player, the
 * price of one message, and the optional second (free) message's number and text.
 */
package unnamed;

public class OrderInfo {
    private String destination;
    private String route;
    private int count;
    private String description;
    private int total;
    private String secondaryDestination;
    private String secondaryRoute;

    public OrderInfo() {
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSecondaryDestination(String secondaryDestination) {
        this.secondaryDestination = secondaryDestination;
    }

    public void setSecondaryRoute(String secondaryRoute) {
        this.secondaryRoute = secondaryRoute;
    }

    public String getAddress() {
        return this.destination;
    }

    public String getCode() {
        return this.route;
    }

    public int getCount() {
        return this.count;
    }

    public String getNote() {
        return this.description;
    }

    public int getPrice() {
        return this.total;
    }

    // Null when the order has no free message.
    public String getBonusAddress() {
        return this.secondaryDestination;
    }

    public String getBonusCode() {
        return this.secondaryRoute;
    }
}
