/*
 * Screen for connecting a Google account already on the phone, choosing which of its synced
 * calendars reach the pager, refreshing them, and optionally authorizing Google Tasks. render()
 * rebuilds the whole view on every resume and after every change, reading the account and
 * selection from CalendarBridge and the permission state fresh each time. Every stored setting
 * change goes through changed(), which bumps a revision counter, notifies the running
 * BridgeService if there is one, and re-renders. The usual path runs permission request, then
 * chooseAccount, then chooseCalendars, then refreshCalendars. Tasks authorization runs authorize,
 * then an optional consent screen returning through onActivityResult, then granted.
 */
package com.ed.t900phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CalendarSettingsActivity extends Activity {
    /**
     * Request code that lets onActivityResult pick out the Tasks consent result; permission
     * requests use 1 and 13 instead.
     */
    private static final int AUTH = 4215;
    private LinearLayout layout;
    /**
     * Account captured when authorization starts; granted() rejects a result if the selected
     * account has changed since. Empty means no authorization has started.
     */
    private String authorizingAccount = "";
    /**
     * Whether the Google Tasks section is shown; kept only in memory and in saved instance state,
     * never in preferences.
     */
    private boolean advanced;

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        // state is null on first launch; otherwise restoring authorizingAccount lets a consent
        // result that arrives after recreation still be matched.
        if(state != null){
            advanced = state.getBoolean("advanced");
            authorizingAccount = state.getString("authorizingAccount","");
        }
        LinearLayout root = BridgeUi.shell(this);
        BridgeUi.header(root,"Calendar",this::finish);
        // Scrollable content container; it is created empty here and filled only by render().
        layout = BridgeUi.scroll(root,760);
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        state.putBoolean("advanced",advanced);
        state.putString("authorizingAccount",authorizingAccount);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rendering on resume picks up permission or account changes made in system settings while
        // this screen was in the background.
        render();
    }

    /**
     * Appends a button followed by a fixed 12 spacer, so stacked actions stay evenly spaced.
     */
    private void action(String text,boolean primary,Runnable task){
        layout.addView(BridgeUi.button(this,text,primary,task));
        BridgeUi.space(layout,12);
    }

    // Bumps the settings revision so the bridge service picks up the change.
    private void changed(){
        SharedPreferences preferences = CalendarBridge.preferences(this);
        // commit() writes synchronously, so the incremented revision is stored before the service
        // is notified on the next line.
        preferences.edit().putInt("revision",preferences.getInt("revision",0) + 1).commit();
        // The instance is null when the service is not running; the stored revision then records
        // the change on its own.
        if(BridgeService.instance != null) BridgeService.instance.calendarSettingsChanged();
        render();
    }

    private void render(){
        // Full rebuild; no view is updated in place, so every state change must end in render() to
        // show.
        layout.removeAllViews();
        layout.addView(BridgeUi.label(this,"YOUR DAY. WITH YOU."));
        BridgeUi.space(layout,10);
        layout.addView(BridgeUi.text(this,"A little more organized.",30,BridgeUi.TEXT,true));
        BridgeUi.space(layout,10);
        layout.addView(BridgeUi.text(this,"Choose the calendars you want to see when you open your EST900.",14,BridgeUi.MUTED,false));
        BridgeUi.space(layout,24);
        // Permission is checked once per render and captured by the button lambda below;
        // onRequestPermissionsResult re-renders, so the captured value is refreshed.
        boolean granted = checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        String account = CalendarBridge.account(this);
        int selectedCount = CalendarBridge.selected(this).size();
        LinearLayout connection = BridgeUi.card(this);
        BridgeUi.pad(connection,20,20);
        LinearLayout row = BridgeUi.row(this);
        BridgeUi.Icon icon = new BridgeUi.Icon(this,"calendar",BridgeUi.ICE);
        BridgeUi.surface(icon,BridgeUi.RAISED,14,0);
        row.addView(icon,new LinearLayout.LayoutParams(BridgeUi.dp(this,48),BridgeUi.dp(this,48)));
        LinearLayout copy = BridgeUi.column(this);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        copyParams.setMargins(BridgeUi.dp(this,14),0,0,0);
        copy.addView(BridgeUi.label(this,"GOOGLE CALENDAR"));
        BridgeUi.space(copy,8);
        copy.addView(BridgeUi.text(this,account.isEmpty() ? "Connect your account" : account,16,BridgeUi.TEXT,true));
        row.addView(copy,copyParams);
        connection.addView(row);
        BridgeUi.space(connection,16);
        connection.addView(BridgeUi.text(this,account.isEmpty() ? "Use a Google account already on this phone. No separate calendar login needed." : "Events come from the calendars synced on this phone.",13,BridgeUi.MUTED,false));
        BridgeUi.space(connection,20);
        // Three cases: no permission asks for it, permission but no account asks for an account,
        // otherwise offers to change the account.
        String label = !granted ? "Allow calendar access" : (account.isEmpty() ? "Choose Google account" : "Change account");
        connection.addView(BridgeUi.button(this,label,true,() -> {
            if(!granted) requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},1);
            else chooseAccount();
        }));
        layout.addView(connection);
        // Badge reads NOT SET UP for an empty selection, otherwise the count, for example 3 gives
        // "3 SELECTED".
        BridgeUi.section(layout,"On your pager",selectedCount == 0 ? "NOT SET UP" : selectedCount + " SELECTED");
        LinearLayout selected = BridgeUi.card(this);
        if(selectedCount == 0){
            BridgeUi.pad(selected,20,22);
            selected.addView(BridgeUi.text(this,"Make room for your day",16,BridgeUi.TEXT,true));
            BridgeUi.space(selected,8);
            selected.addView(BridgeUi.text(this,"Add work, family or personal calendars. Only the calendars you choose appear on your pager.",13,BridgeUi.MUTED,false));
        }else try{
            Set<String> ids = CalendarBridge.selected(this); int listed = 0;
            // Only calendars of the current account whose id is in the stored selection are
            // listed; selected ids from other accounts are skipped.
            for(CalendarBridge.Calendar calendar : CalendarBridge.calendars(this)) if(calendar.account.equals(account) && ids.contains(calendar.id)){
                // The post-increment puts a divider before every row except the first.
                if(listed++ > 0) BridgeUi.divider(selected);
                BridgeUi.item(selected,"calendar",calendar.name,calendar.syncing ? "Included on your pager" : "Refresh to enable phone sync",calendar.syncing ? "Selected" : "Sync",null);
            }
            // The selection is non-empty but none of its ids matched a calendar of this account,
            // so a single summary row shows the stored count instead.
            if(listed == 0) BridgeUi.item(selected,"calendar",selectedCount + " calendars selected","Allow access to view your selected calendars",null,null);
        }catch(Exception error){ BridgeUi.item(selected,"calendar","Calendar list unavailable","Check calendar access in Android settings",null,null); }
        layout.addView(selected);
        BridgeUi.space(layout,14);
        // Falls back to account selection when no account is stored; account is the value captured
        // during this render.
        action("Choose calendars",false,() -> {
            if(account.isEmpty()) chooseAccount(); else chooseCalendars();
        });
        // Refresh is offered only when at least one calendar is selected.
        if(selectedCount > 0) action("Refresh selected calendars",false,this::refreshCalendars);
        LinearLayout alerts = BridgeUi.card(this);
        BridgeUi.item(alerts,"bell","Reminders, too","Enable Google Calendar notifications on your phone and notification access for this app.",null,() -> new AlertDialog.Builder(this).setTitle("Calendar reminders").setMessage("Reminders come from the Google Calendar app. Calendar filtering is applied when the notification identifies its source; some notifications do not include that information. Cleared and already received notifications are not replayed.").setPositiveButton("Got it",null).show());
        layout.addView(alerts);
        BridgeUi.section(layout,"Account options",null);
        LinearLayout accountTools = BridgeUi.card(this);
        // Opens the system add-account screen, with the extra restricting it to the Google account
        // type.
        BridgeUi.item(accountTools,"contacts","Add a Google account","Sign in through your phone's settings",null,() -> startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS").putExtra("account_types",new String[]{"com.google"})));
        BridgeUi.divider(accountTools);
        // Toggling changes no preference, so it re-renders directly without going through
        // changed().
        BridgeUi.item(accountTools,"settings","Google Tasks · advanced","Optional authorization and setup",null,() -> { advanced=!advanced; render(); });
        layout.addView(accountTools);
        if(advanced){
            BridgeUi.space(layout,18);
            layout.addView(BridgeUi.text(this,"Tasks: " + (CalendarBridge.preferences(this).getBoolean("tasks_enabled",false) ? "authorized" : "not authorized") + ". Tasks need separate Google authorization. New tasks go to your default list, due on the day selected on the pager.",13,BridgeUi.MUTED,false));
            BridgeUi.space(layout,14);
            action("Authorize Google Tasks",false,this::authorize);
            // Disabling clears the flag and goes through changed() so the service is notified,
            // unlike the advanced toggle.
            action("Disable Tasks access",false,() -> { CalendarBridge.preferences(this).edit().putBoolean("tasks_enabled",false).commit(); changed(); });
            action("Google Tasks setup",false,this::setup);
        }
        BridgeUi.space(layout,28);
    }

    private void chooseAccount(){
        // Without read access this only requests it; the permission result re-renders instead of
        // reopening the picker, so the user taps again.
        if(checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},1); return;
        }
        try{
            // TreeSet removes the duplicate account names that several calendars share and sorts
            // them for the dialog.
            Set<String> set = new TreeSet<>();
            for(CalendarBridge.Calendar calendar : CalendarBridge.calendars(this)) set.add(calendar.account);
            if(set.isEmpty()){ new AlertDialog.Builder(this).setMessage("No synced Google calendars found. Sign in to Google Calendar on this phone and enable calendar sync, then return here.").setPositiveButton("OK",null).show(); return; }
            String[] accounts = set.toArray(new String[0]);
            new AlertDialog.Builder(this).setTitle("Select Google account").setItems(accounts,(dialog,which) -> {
                // Switching accounts clears the calendar selection and Tasks authorization.
                if(!accounts[which].equals(CalendarBridge.account(this)))
                    CalendarBridge.preferences(this).edit().putString("account",accounts[which]).putStringSet("calendars",Collections.<String>emptySet()).putBoolean("tasks_enabled",false).commit();
                // Runs even when the same account is picked again, then opens the calendar picker
                // at once.
                changed();
                chooseCalendars();
            }).show();
        }catch(Exception error){ Toast.makeText(this,"Calendar account list unavailable",Toast.LENGTH_LONG).show(); }
    }

    private void chooseCalendars(){
        try{
            List<CalendarBridge.Calendar> calendars = new ArrayList<>();
            // Keeps only calendars of the stored account, in the order CalendarBridge.calendars
            // returns them.
            for(CalendarBridge.Calendar calendar : CalendarBridge.calendars(this)) if(calendar.account.equals(CalendarBridge.account(this))) calendars.add(calendar);
            if(calendars.isEmpty()){ Toast.makeText(this,"Choose a synced Google account first",Toast.LENGTH_LONG).show(); return; }
            // checked is updated by the dialog listener and read on Save; Cancel leaves stored
            // preferences untouched.
            String[] names = new String[calendars.size()]; boolean[] checked = new boolean[calendars.size()];
            Set<String> selected = CalendarBridge.selected(this);
            // Unsynced calendars get a suffix, and rows start checked for ids already in the
            // stored selection.
            for(int i=0;i<names.length;i++){ names[i]=calendars.get(i).name + (calendars.get(i).syncing ? "" : " (needs sync)"); checked[i]=selected.contains(calendars.get(i).id); }
            new AlertDialog.Builder(this).setTitle("Calendars on EST900").setMultiChoiceItems(names,checked,(dialog,index,isChecked) -> checked[index]=isChecked).setNegativeButton("Cancel",null).setPositiveButton("Save",(dialog,which) -> {
                Set<String> ids = new HashSet<>();
                // The set is rebuilt only from this list, so Save drops selected ids that belong
                // to calendars not shown here.
                for(int i=0;i<checked.length;i++) if(checked[i]) ids.add(calendars.get(i).id);
                // Saving triggers a refresh at once, which may first ask for write permission.
                CalendarBridge.preferences(this).edit().putStringSet("calendars",ids).commit(); changed(); refreshCalendars();
            }).show();
        }catch(Exception error){ Toast.makeText(this,"Allow calendar access first",Toast.LENGTH_LONG).show(); }
    }

    private void refreshCalendars(){
        // Refresh needs write access; asking for both permissions under code 13 lets
        // onRequestPermissionsResult resume the refresh when granted.
        if(checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},13); return;
        }
        try{
            CalendarBridge.refreshSelected(this,true); changed();
            Toast.makeText(this,"Downloading selected calendars",Toast.LENGTH_LONG).show();
        }catch(Exception error){ Toast.makeText(this,"Calendar sync unavailable; open Google Calendar",Toast.LENGTH_LONG).show(); }
    }

    private void authorize(){
        // With no stored account this switches to account selection; the user must tap authorize
        // again afterwards.
        if(CalendarBridge.account(this).isEmpty()){ chooseAccount(); return; }
        authorizingAccount=CalendarBridge.account(this);
        try{
            Identity.getAuthorizationClient(this).authorize(GoogleTasks.authorization(this))
                    .addOnSuccessListener(result -> {
                        // A resolution means user consent is still needed, so its intent is
                        // launched under AUTH and the outcome arrives in onActivityResult;
                        // otherwise access is already granted.
                        if(result.hasResolution()){
                            try{
                                startIntentSenderForResult(result.getPendingIntent().getIntentSender(),AUTH,null,0,0,0);
                            }catch(Exception error){ failure(); }
                        }else granted(result);
                    }).addOnFailureListener(error -> failure());
        }catch(Exception error){ failure(); }
    }

    /**
     * Every authorization failure path ends here, offering the setup instructions dialog.
     */
    private void failure(){
        new AlertDialog.Builder(this).setMessage("Google Tasks authorization is not available yet. Complete Google Tasks OAuth setup, then try again.").setPositiveButton("Setup",(dialog,which) -> setup()).setNegativeButton("Back",null).show();
    }

    private void granted(AuthorizationResult result){
        // Fails when no access token came back or the selected account changed during consent. On
        // success only the tasks_enabled flag is stored, not the token.
        if(result.getAccessToken()==null || !authorizingAccount.equals(CalendarBridge.account(this))) failure();
        else{ CalendarBridge.preferences(this).edit().putBoolean("tasks_enabled",true).commit(); changed(); Toast.makeText(this,"Google Tasks authorized",Toast.LENGTH_LONG).show(); }
    }

    @Override
    protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // Cancelled or non-OK results are dropped without showing the failure dialog.
        if(request==AUTH && result==Activity.RESULT_OK && data!=null){
            try{ granted(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data)); }
            catch(Exception error){ failure(); }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){
        super.onRequestPermissionsResult(code,permissions,grants);
        // Only code 13 with write access granted resumes the refresh; any other outcome, including
        // a denial, re-renders so labels match the new permission state.
        if(code==13 && checkSelfPermission(Manifest.permission.WRITE_CALENDAR)==PackageManager.PERMISSION_GRANTED) refreshCalendars();
        else render();
    }

    // Shows the package name and signing certificate SHA-1 needed to register an OAuth client.
    private void setup(){
        String fingerprint="unavailable";
        try{
            // Uses only the first signer of the APK contents; signingInfo with
            // GET_SIGNING_CERTIFICATES requires API level 28 or later.
            Signature[] signatures=getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            byte[] digest=MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder text=new StringBuilder();
            // Masking with 255 prints each byte unsigned, so -1 gives "FF"; colons separate the 20
            // SHA-1 bytes.
            for(byte value:digest){ if(text.length()>0) text.append(':'); text.append(String.format("%02X",value & 255)); }
            fingerprint=text.toString();
        }catch(Exception ignored){}
        // If any step above threw, the fingerprint stays "unavailable" and the dialog still opens.
        String registration="Package: " + getPackageName() + "\nSHA-1: " + fingerprint;
        // Copy puts just the two registration lines on the clipboard, not the numbered steps.
        new AlertDialog.Builder(this).setTitle("Google Tasks setup").setMessage("1. Create a Google Cloud project.\n2. Enable Google Tasks API.\n3. Configure Google Auth Platform consent in Testing; add your Google account as a test user.\n4. Create an Android OAuth client using the package and signing fingerprint below.\n5. Return here and authorize Google Tasks.\n\n" + registration + "\n\nNo password or client secret is needed in this app.").setPositiveButton("Copy registration",(dialog,which) -> getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("",registration))).setNegativeButton("Back",null).show();
    }
}
