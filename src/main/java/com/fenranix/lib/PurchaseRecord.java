/*
 * Holds one stored purchase as AccountStore.getPurchaseRecords rebuilds it from the saved JSON;
 * each field is set once in the constructor and only read back through its getter.
 */
package com.fenranix.lib;

/**
 * A purchase kept on the device by AccountStore until the server has verified it.
 */
public class PurchaseRecord {
    private final String toAccount;
    private final String serverId;
    private final String productId;
    private final String extra;
    private final String purchaseData;
    private final String signature;
    private final String time;

    /**
     * Any argument may be null, since getPurchaseRecords passes null for a key missing from a
     * saved entry.
     */
    public PurchaseRecord(String toAccount, String serverId, String productId, String extra,
                          String purchaseData, String signature, String time) {
        this.toAccount = toAccount;
        this.serverId = serverId;
        this.productId = productId;
        this.extra = extra;
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.time = time;
    }

    public String getToAccount() {
        return toAccount;
    }

    public String getServerId() {
        return serverId;
    }

    public String getProductId() {
        return productId;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * purchaseData together with the signature is the pair AccountStore matches on, both to skip a
     * duplicate save and to remove a record.
     */
    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    /** When the purchase was kept, as yyyy-MM-dd HH:mm:ss. */
    public String getTime() {
        return time;
    }
}
