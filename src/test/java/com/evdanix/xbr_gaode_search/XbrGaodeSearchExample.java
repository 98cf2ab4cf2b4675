/*
 * Runs each call line as its own Robolectric test. It starts the local web service once and routes
 * the SDK to it through an HTTP proxy, then attaches a fresh plugin to a messenger and activity
 * and sends the call. It pumps the main looper until a reply comes or five seconds pass. The reply
 * is printed and, when the line has a pattern, must contain a match.
 */
package com.evdanix.xbr_gaode_search;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import amap.AmapWebService;

import com.amap.api.services.core.ServiceSettings;
import com.google.gson.*;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

// The host: sends each line of -Dcalls=FILE over the channel, prints the reply, matches it to the pattern after a tab
@RunWith(ParameterizedRobolectricTestRunner.class)
public class XbrGaodeSearchExample {
    // whole numbers arrive as Integer, as Flutter's codec delivers them
    private static final Gson ARGUMENTS = new GsonBuilder().setObjectToNumberStrategy(in -> {
        // Each JSON number is read from its text, so "3" becomes Integer 3 and "3.5" becomes
        // Double 3.5. A whole number beyond int range makes Integer.valueOf throw.
        String number = in.nextString();
        return number.matches("-?\\d+") ? (Number) Integer.valueOf(number) : Double.valueOf(number);
    }).create();
    /**
     * Element 0 is the call; element 1, if present, is the expected pattern.
     */
    private final String[] line;

    public XbrGaodeSearchExample(String line) {
        this.line = line.split("\t");
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> calls() throws Exception {
        // Each line of the file is one test case, named after the line.
        return Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")));
    }

    @Test
    public void send() throws Exception {
        // This runs once per JVM, because the property then stays set. A proxy port set beforehand
        // skips the local service and leaves the SDK protocol unchanged.
        if (System.getProperty("http.proxyPort") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(AmapWebService.start()));
            ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
        }
        BinaryMessenger messenger = new BinaryMessenger();
        XbrGaodeSearchPlugin plugin = new XbrGaodeSearchPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));

        // A line is a method name, one space, then a JSON object of arguments; a line with no
        // space has no call[1] and throws.
        String[] call = line[0].split(" ", 2);
        // An array so the anonymous Result can store the reply.
        Object[] reply = new Object[1];
        messenger.send("xbr_gaode_search", new MethodCall(call[0], ARGUMENTS.fromJson(call[1], Map.class)),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        // the SDK answers on the main looper
        for (long end = System.currentTimeMillis() + 5000; reply[0] == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            // The sleep gives the SDK's own threads time to finish the request between looper
            // pumps.
            Thread.sleep(10);
        }
        System.out.println(line[0] + "\n  -> " + (reply[0] == null ? "no reply" : reply[0]));
        if (line.length > 1) {
            // find allows a match anywhere, and a missing reply is tested as the text "null".
            assertTrue(String.valueOf(reply[0]), Pattern.compile(line[1]).matcher(String.valueOf(reply[0])).find());
        }
    }
}
