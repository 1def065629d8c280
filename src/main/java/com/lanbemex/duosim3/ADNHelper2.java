/*
 * Reads and writes the same ADN records as ADNHelper, but through the hidden IIccPhoneBook binder
 * service instead of a content provider. The read() and write() logic of ADNHelper is reused
 * unchanged; only records() and update() are swapped. Any failure turns into null or false, and
 * ADNHelper.read then throws IllegalStateException on a null record list.
 */
package com.lanbemex.duosim3;

import android.content.Context;
import android.os.IBinder;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The ADN records of ADNHelper, read and written through the IIccPhoneBook service
 * ("simphonebook") instead of the icc provider.
 */
public class ADNHelper2 extends ADNHelper {
    /**
     * File id of the ADN elementary file on the SIM, passed to every phone-book call.
     */
    private static final int EF_ADN = 0x6F3A;

    public ADNHelper2(Context context) {
        super(context);
    }

    /**
     * ServiceManager is not public API, so it is reached by reflection; null when the service is
     * not registered.
     */
    private static IIccPhoneBook phoneBook() throws Exception {
        Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "simphonebook");
        return binder == null ? null : IIccPhoneBook.Stub.asInterface((IBinder) binder);
    }

    @Override
    protected List<String[]> records() {
        try {
            IIccPhoneBook book = phoneBook();
            // A missing service and a null list from the service both end as null, the case read()
            // treats as unreadable.
            List<AdnRecord> adnList = book == null ? null : book.getAdnRecordsInEf(EF_ADN);
            if (adnList == null)
                return null;
            List<String[]> records = new ArrayList<String[]>();
            for (AdnRecord record : adnList)
                records.add(new String[]{record.getAlphaTag(), record.getNumber()});
            return records;
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
            return null;
        }
    }

    @Override
    protected boolean update(String tag, String number, String newTag, String newNumber) {
        try {
            IIccPhoneBook book = phoneBook();
            // The service finds the record matching tag and number and replaces it; an empty tag
            // and number pair matches a free record, so inserts need no separate path. The last
            // argument, the PIN2, is null.
            return book != null && book.updateAdnRecordsInEfBySearch(EF_ADN, tag, number, newTag, newNumber, null);
        } catch (Exception e) {
            SmartCardUtils.printStackElement(e.getStackTrace());
            return false;
        }
    }
}
