package ru.mail.mrgservice;

/** Stand-in for MRGS's purchase event (not served): holds a Google Play purchase's data. */
public class MRGSPurchaseEvent {
    final String signature;
    final String orderId;
    final String currency;

    private MRGSPurchaseEvent(String signature, String orderId, String currency) {
        this.signature = signature;
        this.orderId = orderId;
        this.currency = currency;
    }

    public static MRGSPurchaseEvent google(String signature, String orderId, String currency) {
        return new MRGSPurchaseEvent(signature, orderId, currency);
    }
}
