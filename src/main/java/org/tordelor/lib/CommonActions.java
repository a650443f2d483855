/*
 * Builds two intents, a plain-text share sent through a chooser and a view intent for a URL, and
 * starts each from the given context.
 */
package org.tordelor.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonActions {

    /** Offers the content to the apps that send text (ACTION_SEND). */
    public static void shareContent(Context context, String title, String description, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Without a description the text is the link alone; otherwise the description and link are
        // joined by a newline.
        String text = description == null ? link : description + "\n" + link;
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /** Opens the URL in the browser (ACTION_VIEW). */
    public static void viewURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app handles the URL.
        context.startActivity(intent);
    }
}
