/*
 * Loads a plist file from the app's assets and returns its root as a dictionary; getInstance
 * appends ".plist" and leaves parsing to plistParser.
 */
package melsara.android.chalk.mainlib;

import android.app.Application;
import android.content.Context;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListDict;

import java.io.IOException;

public class PListLoderClass extends Application{


    public static PListDict getInstance(Context context, String filename) {

        PList rootelement = plistParser(context,filename.concat(".plist"));
        // The file's top level must be a dict, or this cast throws ClassCastException.
        return (PListDict) rootelement.getRootElement();
    }

    public static PList plistParser(Context context, String filename){
        PListXMLHandler handler = new PListXMLHandler();
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(handler);
        try {
            parser.parse(context.getAssets().open(filename));
        } catch ( IllegalStateException  | IOException e) {
        }

        // Open and parse failures are caught without action, so whatever the handler holds is
        // returned either way.
        return ((PListXMLHandler)parser.getHandler()).getPlist();
    }
}
