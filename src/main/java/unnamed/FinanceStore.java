/*
 * Stores finance data as one byte record and reads it back. save writes the account name/value
 * pairs, a title and the finance items with DataOutputStream under one record-store key. load
 * reads the same fields back, in the same order, into a newly built instance. The write and read
 * sequences must match field for field, because the record carries no field tags or version. A
 * second key holds an image that loadPicture decodes, trying several MIME types in turn.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Saves and loads finance data in the record store and loads the stored
 * finance picture.
 */
public class FinanceStore {

    /**
     * Number of leading slots in accounts that hold data; save and load only touch indexes below
     * this value.
     */
    public int accountCount;
    public String title;

    public Tag[] accounts;

    /**
     * Number of leading slots in items that hold data, used the same way as accountCount.
     */
    public int itemCount;
    public FinanceItem[] items;

    public FinanceStore() {
        accountCount = 0;
        title = null;

        // Capacities are fixed at six accounts and two items. Every slot is filled in advance, so
        // load can assign fields directly and only the counts say which slots are in use.
        accounts = new Tag[6];
        itemCount = 0;
        items = new FinanceItem[2];

        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = new Tag(this);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new FinanceItem();
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Record layout: account count; name and value for each account; title; item count;
            // then seven strings for each item. Null fields are written as empty strings, so after
            // a round trip they come back as "" and not as null.
            dos.writeInt(accountCount);
            for (int i = 0; i < accountCount; i++) {
                dos.writeUTF(accounts[i].name == null ? "" : accounts[i].name);
                dos.writeUTF(accounts[i].value == null ? ""
                        : accounts[i].value);
            }

            dos.writeUTF(title == null ? "" : title);
            dos.writeInt(itemCount);
            for (int i = 0; i < itemCount; i++) {
                dos.writeUTF(items[i].symbol == null ? "" : items[i].symbol);
                dos.writeUTF(items[i].name == null ? "" : items[i].name);
                dos.writeUTF(items[i].price == null ? "" : items[i].price);
                dos.writeUTF(items[i].change == null ? "" : items[i].change);
                dos.writeUTF(items[i].changePercent == null ? ""
                        : items[i].changePercent);
                dos.writeUTF(items[i].high == null ? "" : items[i].high);
                dos.writeUTF(items[i].low == null ? "" : items[i].low);
            }

            // writeUTF throws for a string that encodes to more than 65535 bytes. The catch then
            // skips this call, so nothing is written for that save.
            BrowserUtils.writeRecordStore("X_FINANCE_DATA",
                    baos.toByteArray(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FinanceStore load() {
        try {
            byte[] data = BrowserUtils.readRecordStore("X_FINANCE_DATA",
                    false);
            // A missing record gives null, and callers must handle that case.
            if (null == data) {
                return null;
            }

            FinanceStore fs = new FinanceStore();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            fs.accountCount = dis.readInt();
            if (fs.accountCount < 0 && fs.accountCount > 6) {
                return null;
            }
            // The stored counts drive these loops. If a count exceeds the array capacity or the
            // data ends early, an exception is thrown and the catch returns null, never a partly
            // filled store.
            for (int i = 0; i < fs.accountCount; i++) {
                fs.accounts[i].name = dis.readUTF();
                fs.accounts[i].value = dis.readUTF();
            }

            fs.title = dis.readUTF();
            fs.itemCount = dis.readInt();
            for (int i = 0; i < fs.itemCount; i++) {
                fs.items[i].symbol = dis.readUTF();
                fs.items[i].name = dis.readUTF();
                fs.items[i].price = dis.readUTF();
                fs.items[i].change = dis.readUTF();
                fs.items[i].changePercent = dis.readUTF();
                fs.items[i].high = dis.readUTF();
                fs.items[i].low = dis.readUTF();
            }

            // Drops the raw record before asking for garbage collection, so only the parsed copy
            // stays reachable.
            data = null;
            System.gc();

            return fs;
        } catch (Exception e) {
            return null;
        }
    }

    public static BitmapImage loadPicture() {
        byte[] data = BrowserUtils.readRecordStore("X_FINANCE_PIC",
                false);
        if (null == data) {
            return null;
        }

        BitmapImage b = null;
        try {
            // Tries the content type reported by FinanceDataLoader first. Each retry wraps the
            // bytes in a new stream, because a failed decode may have consumed part of the earlier
            // one.
            b = BitmapImage.load(new ByteArrayInputStream(data), FinanceDataLoader
                    .getContentType(), false);
        } catch (Exception ex) {
            // try again with gif, png and jpg mime types
            try {
                b = BitmapImage.load(new ByteArrayInputStream(data),
                        "image/gif", false);
            } catch (Exception e) {
                try {
                    b = BitmapImage.load(new ByteArrayInputStream(data),
                            "image/png", false);
                } catch (Exception ex1) {
                    // This last attempt is outside any catch, so if it fails the exception reaches
                    // the caller.
                    b = BitmapImage.load(new ByteArrayInputStream(data),
                            "image/jpg", false);
                }
            }
        }
        data = null;
        System.gc();

        return b;
    }
}
