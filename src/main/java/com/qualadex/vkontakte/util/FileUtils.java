package com.qualadex.vkontakte.util;

import android.content.Intent;
import android.text.format.Formatter;

import com.qualadex.vkontakte.Program;

public class FileUtils {

    /**
     * A size in bytes as the device's locale writes it, e.g. 1536 as "1.5 kB".
     */
    public static String formatFileSize(long size) {
        return Formatter.formatFileSize(Program.getAppContext(), size);
    }

    /**
     * Picks one openable file of any type.
     */
    public static Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
