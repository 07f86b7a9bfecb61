/*
 * Shows a layout, obtains the GET_ACCOUNTS permission if needed, records the device account emails
 * as profile values, cancels the notification with NotificationRenderer.NOTIFICATION_ID and
 * closes. Without the permission it requests it and finishes only from the result callback once
 * granted; on denial the activity stays open.
 */
package com.syleza.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

public class QGEmailActivity extends Activity {

    /**
     * Looks the resource up by name in the app's own package; getIdentifier returns 0 when none
     * exists.
     */
    private int getResourceIdentifier(String name, String defType){
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    /**
     * The first email is stored as "qgEmail", and each later distinct email under "qgEmail" plus
     * its array index, so duplicates leave gaps in the numbering. Example: [a, a, b] stores
     * qgEmail=a and qgEmail2=b.
     */
    private void logAccountEmails(){
        String[] emailIds = ContextUtils.getAccountEmails(this);
        if(emailIds == null || emailIds.length == 0){
            return;
        }

        QG.getInstance(this).logProfile("qgEmail", emailIds[0]);
        Set<String> emails = new HashSet<>();
        emails.add(emailIds[0]);
        for(int index = 1; index<emailIds.length; index++){
            if(emails.add(emailIds[index])){
                QG.getInstance(this).logProfile("qgEmail"+index, emailIds[index]);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceIdentifier("activity_qgemail", "layout"));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 654321);
        }else{
            logAccountEmails();
            NotificationJobIntentService.cancelNotification(this, NotificationRenderer.NOTIFICATION_ID);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only this activity's request code, needs at least one result and checks just the
        // first.
        if(requestCode == 654321 && grantResults.length > 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                logAccountEmails();
                NotificationJobIntentService.cancelNotification(this, NotificationRenderer.NOTIFICATION_ID);
                finish();
            }
        }
    }
}
