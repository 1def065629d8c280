package com.lanbemex.duosim3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries commands to the card's applet through phone-book (ADN) records, here through the
 * content://icc/adn provider. A command goes out as records whose tags hold its text, cut into
 * pieces of the tag length, numbered COMMAND_NUMBER and the piece's index; the applet answers in
 * records numbered REPLY_NUMBER and an index, which are read in order and then cleared.
 */
public class ADNHelper {
    static final String COMMAND_NUMBER = "99990";
    static final String REPLY_NUMBER = "99991";
    private static final Uri ADN_URI = Uri.parse("content://icc/adn");
    private static int tagMaxLen = 14;

    protected final Context mContext;

    public ADNHelper(Context context) {
        mContext = context;
    }

    public static void setTagMaxLen(int maxLen) {
        tagMaxLen = maxLen;
    }

    public static int getTagMaxLen() {
        return tagMaxLen;
    }

    public boolean write(String text) {
        for (int i = 0; i * tagMaxLen < text.length(); i++) {
            String piece = text.substring(i * tagMaxLen, Math.min(text.length(), (i + 1) * tagMaxLen));
            if (!update("", "", piece, String.format("%s%02d", COMMAND_NUMBER, i)))
                return false;
        }
        return true;
    }

    /** The applet's reply, null when there is none yet. */
    public String read() {
        List<String[]> records = records();
        if (records == null)
            throw new IllegalStateException("ADN records can't be read");
        StringBuilder reply = new StringBuilder();
        for (String[] record : records)
            if (isNumbered(record[1], REPLY_NUMBER) && record[0] != null)
                reply.append(record[0]);
        if (reply.length() == 0)
            return null;
        for (String[] record : records)
            if (isNumbered(record[1], REPLY_NUMBER) || isNumbered(record[1], COMMAND_NUMBER))
                update(record[0], record[1], "", "");
        return reply.toString();
    }

    private static boolean isNumbered(String number, String prefix) {
        return number != null && number.length() == prefix.length() + 2 && number.startsWith(prefix);
    }

    /** Each record as {tag, number}, in record order. */
    protected List<String[]> records() {
        Cursor cursor = mContext.getContentResolver().query(ADN_URI, null, null, null, null);
        if (cursor == null)
            return null;
        List<String[]> records = new ArrayList<String[]>();
        while (cursor.moveToNext())
            records.add(new String[]{cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("number"))});
        cursor.close();
        return records;
    }

    /** Replaces the record {tag, number}; an empty one when both are empty. */
    protected boolean update(String tag, String number, String newTag, String newNumber) {
        ContentValues values = new ContentValues();
        if (tag.isEmpty() && number.isEmpty()) {
            values.put("tag", newTag);
            values.put("number", newNumber);
            return mContext.getContentResolver().insert(ADN_URI, values) != null;
        }
        values.put("tag", tag);
        values.put("number", number);
        values.put("newTag", newTag);
        values.put("newNumber", newNumber);
        return mContext.getContentResolver().update(ADN_URI, values, null, null) > 0;
    }
}
