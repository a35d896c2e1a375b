/*
 * Builds error-report JSON and either posts it at once through ErrorApi or writes it to a private
 * app file to be posted later. reportError and storeErrorReport share buildReportPayload, which
 * puts the fields under "data" next to the user session. flushSavedErrors reads the stored file
 * back, sends it and deletes it. The writer and the reader use the same file name in the app's
 * files directory, so a stored report waits there until the next flush.
 */
package com.calsavex.ads.service;

import android.content.Context;

import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.ErrorLevel;
import com.calsavex.ads.network.api.ErrorApi;
import com.calsavex.ads.request.DeviceData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorsService {
    private final ErrorApi errorApi = new ErrorApi();

    /**
     * Returns null when any put throws JSONException, and both callers check for null before
     * sending or storing. Device and package details are added only once the controller has a
     * device descriptor.
     */
    private JSONObject buildReportPayload(String app, String messageLog, String error, String trace, JSONObject additionalData, ErrorLevel level) {
        Controller controller = Controller.getInstance();
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            // The session sits beside "data" at the top level, not inside it, under the key shared
            // with PlacementsService.
            body.put(PlacementsService.USER_SESSION, controller.getUserSession());

            data.put("action", "reportError");
            data.put("level", level.getValue());
            data.put("messageLog", messageLog);
            data.put("error", error);
            data.put("trace", trace);
            data.put("app", app);
            if (additionalData != null)
                data.put("additionalData", additionalData);
            data.put("integration", "SDK");
            data.put("sdkVer", controller.getVer());
            data.put("omidpn", "Displayio");
            // Before init there is no context or device to describe yet.
            if (controller.deviceDescriptor != null) {
                data.put("pkgName", controller.getContext().getPackageName());

                JSONObject deviceData = new DeviceData().body();
                deviceData.put("osver", controller.deviceDescriptor.osver);
                data.put("device", deviceData);
            }

            body.put("data", data);

            return body;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
    private void sendReport(JSONObject data) {
        if (data == null) return;

        errorApi.makeRequest(data);
    }


    public void reportError(String app, String messageLog, String error, String trace, JSONObject additionalData, ErrorLevel level) {
        sendReport(buildReportPayload(app, messageLog, error, trace, additionalData, level));
    }
    /**
     * Stored reports never carry additionalData, since null is passed for it.
     */
    public void storeErrorReport(Context context, String app, String messageLog, String error, String trace, ErrorLevel level) {
        JSONObject data = buildReportPayload(app, messageLog, error, trace, null, level);

        if (data != null) {
            // MODE_PRIVATE without MODE_APPEND replaces the file, so only the most recent stored
            // report survives until it is flushed.
            try (FileOutputStream fos = context.openFileOutput("calsavex_crash_report.json", Context.MODE_PRIVATE)) {
                fos.write(data.toString().getBytes(StandardCharsets.UTF_8));
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void flushSavedErrors(Context context) {
        File file = new File(context.getFilesDir(), "calsavex_crash_report.json");

        if (!file.exists()) {
            return;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;

            // Reads the file in 1024-byte chunks into memory until read returns -1 at end of file.
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            fis.close();

            // The file is deleted only after the report has been handed to sendReport. If reading
            // or JSON parsing throws, the file stays in place for a later flush.
            sendReport(new JSONObject(bos.toString("UTF-8")));

            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
