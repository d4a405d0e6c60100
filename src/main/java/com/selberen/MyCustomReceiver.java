/*
 * Turns an incoming SMS broadcast into a saved bank-transaction record and a user alert, but only
 * when the message matches the user's stored bank and account data. onReceive looks up the sender
 * among the bank numbers stored as JSON in the myConfigPrefs preferences. It then searches the
 * joined message text for the tail of a stored account number, and that search also sets the
 * accountNumber field that onReceive serializes next. The amount comes from GetCommaIndexes,
 * GetBeforeNumbers and GetAfterNumbers, and the record is written back into the same preferences
 * file. The notification is posted on the main thread six seconds later, while goAsync keeps the
 * broadcast open.
 */
package com.selberen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MyCustomReceiver extends BroadcastReceiver {
    private String CHANNEL_NAME = "High priority channel";
    /**
     * Both the channel creation and the notification builder use this ID, so the notification
     * always targets the channel registered just before it.
     */
    private String CHANNEL_ID = "com.selberen" + CHANNEL_NAME;
    /**
     * Stays empty until GetSmsTextIfUserAccountNumberExist finds a match. onReceive reads it only
     * after that call has returned non-null text, so the two steps must stay in this order.
     */
    private String accountNumber = "";

    /**
     * Set on every notification so that the system can bundle them under one group.
     */
    static final String GROUP_KEY_EMAILS = "selberen";


    @Override public void onReceive(Context context, Intent intent) {
        Log.e("MyCustomReceiverRN","MyCustomReceiver Called");
        Bundle bundle = intent.getExtras();    //---get the SMS message passed in---
        // "pdus" holds one byte array per message part. The sender and timestamp are taken from
        // the first part only, while the full text is joined from all parts later.
        Object[] smsBundle = (Object[]) bundle.get("pdus");
        SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsBundle[0]); //get from index 0
        String OriginatingAddress = sms.getOriginatingAddress();
        Log.e("MyCustomReceiverRN","OriginatingAddress :" + OriginatingAddress);

        // Null means the sender is not a configured bank number or the configuration could not be
        // parsed; in either case nothing is saved or shown.
        String bankName = GetBankNameByOriginatingNumber(context, OriginatingAddress);
        if(bankName == null)
        {
        }
        else
        {
            // Returns null when no stored account tail appears in the text. As a side effect it
            // fills the accountNumber field used below.
            String smsText = GetSmsTextIfUserAccountNumberExist(context, smsBundle);

            if(smsText != null)
            {
                sendHighPriorityNotification(context, "New Transaction Received!", "We detected your new transaction from " + bankName + "\nDo you want to add it to accounting app");
                // The first part's timestamp becomes the preference key, so a later message with
                // the same millisecond timestamp replaces the earlier entry.
                String PrefKey = String.valueOf(sms.getTimestampMillis());
                String amount = GetAmountFromText(smsText);

                // The flag is true unless the text contains the non-Latin keyword or any minus
                // sign, in which case it becomes false.
                boolean transactionAction = true;
                if(smsText.contains("برداشت") || smsText.contains("-"))
                {
                    transactionAction = false;
                }
                else
                {
                    transactionAction = true;
                }
                String dataForSaving = "";
                ObjectMapper objectMapper = new ObjectMapper();

                SmsSaving smsSaving = new SmsSaving(amount,accountNumber,transactionAction);
                try {
                    // If serialization fails, dataForSaving stays empty and that empty string is
                    // still stored under PrefKey.
                    dataForSaving = objectMapper.writeValueAsString(smsSaving);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    Log.e("MyCustomReceiver","JsonProcessingException in objectMapper.writeValueAsString:");
                }

                SaveBankSmsInSharedPreferences(context, PrefKey, dataForSaving);
                Log.e("MyCustomReceiver","amount is:"+amount);
                Log.e("MyCustomReceiver","dataForSaving is:"+dataForSaving);
            }
        }
        Log.e("MyCustomReceiverRN","GetBankNameByOriginatingNumber method result: " + bankName);
    }

    public String GetBankNameByOriginatingNumber(Context context, String OriginatingAddress)
    {
        // Obtain the shared Preferences object in private mode
        SharedPreferences preferences = context.getSharedPreferences(
                "myConfigPrefs",
                Context.MODE_PRIVATE
        );

        // The default is not a JSON array, so when no list has been configured, readValue throws,
        // the catch below runs and the method returns null.
        String key = preferences.getString("numbers","notFound");
        Log.e("GetBankNameByOriginatingNumber","set key on sharedpreferences" + key);

        ObjectMapper mapper = new ObjectMapper();
        List<BankNumber> bankNumberList;

        try {
            bankNumberList = mapper.readValue(key, new TypeReference<List<BankNumber>>(){});
            Log.e("GetBankNameByOriginatingNumber","bankNumberList list: "+bankNumberList.size());
            Log.e("GetBankNameByOriginatingNumber","number : " + OriginatingAddress);

            String bankName = null;
            // The loop has no break, so if several entries share the sender's number, the last one
            // wins. The comparison is exact string equality, so stored numbers must match the
            // address format the SMS reports.
            for(int i = 0; i < bankNumberList.size(); i++) {
                if (bankNumberList.get(i).getNumber().equals(OriginatingAddress))
                    bankName = bankNumberList.get(i).getName();
            }
            Log.e("GetBankNameByOriginatingNumber","bankName : " + bankName);
            return bankName;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Log.e("GetBankNameByOriginatingNumber","JsonProcessingException occured!");
        }
        return null;
    }

    public void sendHighPriorityNotification(Context context, String title, String msg) {
        Log.e("MyCustomReceiverRN","sendHighPriorityNotification Called");
        // Notification channels exist only from API 26. Registering the same ID on every call does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //For Oreo
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setDescription("this is the description of the channel.");
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Tapping the notification opens MainActivity. With request code 0 and
        // FLAG_UPDATE_CURRENT, every notification reuses and updates the same PendingIntent.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context.getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_launcher3_background)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setSummaryText("summary")
                        .setBigContentTitle(title)
                        .bigText(msg))
                .setAutoCancel(true)
                .setGroup(GROUP_KEY_EMAILS)
                .build();
        // goAsync only works while onReceive is still running, which holds here because onReceive
        // calls this method directly. The broadcast stays open until finish runs inside the
        // delayed runnable.
        final PendingResult pendingResult = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A random ID keeps successive notifications from usually replacing one another.
            NotificationManagerCompat.from(context).notify(new Random().nextInt(), notification);
            pendingResult.finish();
        }, TimeUnit.SECONDS.toMillis(6));
    }

    public void SaveBankSmsInSharedPreferences(Context context,String PrefKey,String message)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("myConfigPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        // Transactions share the file with the "numbers" and "accountNumber" lists. Their keys are
        // timestamp strings, so they do not collide with those lists. apply updates memory at once
        // and writes to disk in the background.
        editor.putString(PrefKey, message);

        Log.e("MyCustomReceiverRN","SaveBankSmsInSharedPreferences PrefKey result: " + PrefKey);
        Log.e("MyCustomReceiverRN","SaveBankSmsInSharedPreferences message result: " + message);

        editor.apply();
    }

    public String GetSmsTextIfUserAccountNumberExist(Context context, Object[] smsBundle)
    {
        // Obtain the shared Preferences object in private mode
        SharedPreferences preferences = context.getSharedPreferences(
                "myConfigPrefs",
                Context.MODE_PRIVATE
        );

        // As in the bank lookup, the default is not a JSON array, so an unconfigured list ends in
        // the catch and the method returns null.
        String key = preferences.getString("accountNumber","notAccountNumberFound");
        Log.e("GetSmsTextIfUserAccountNumberExist","numbersValue list: " + key);

        ObjectMapper mapper = new ObjectMapper();
        List<AccountNumber> accountNumberList;

        try {
            accountNumberList = mapper.readValue(key, new TypeReference<List<AccountNumber>>(){});
            Log.e("GetSmsTextIfUserAccountNumberExist","accountNumberList list: "+accountNumberList.size());

            SmsMessage msgs = null;
            String msgText = "";
                // Bodies of all parts are concatenated in order, so a multi-part message is
                // searched as one text.
                for(int i=0; i<smsBundle.length; i++){
                    msgs = SmsMessage.createFromPdu((byte[]) smsBundle[i]);
                    msgText += msgs.getMessageBody();
                }
            Log.e("GetSmsTextIfUserAccountNumberExist","Sms Text: "+msgText);

            // Match on the last five digits of each saved account number
            for(int i = 0; i < accountNumberList.size(); i++) {
                int accInfoLength = accountNumberList.get(i).getNumber().length();
                Log.e("GetSmsTextIfUserAccountNumberExist", "Item[" + i + "] length: " + accInfoLength);
                Log.e("GetSmsTextIfUserAccountNumberExist", "Item[" + i + "]: " + accountNumberList.get(i).getNumber().substring(Math.max(0, accInfoLength-5) , accInfoLength));
                // Only the last five characters of each stored number are searched for. For
                // example, "1234567890" is matched as "67890", and a number shorter than five
                // characters is used whole because of Math.max. The first matching account wins.
                if (msgText.contains(accountNumberList.get(i).getNumber().substring(Math.max(0, accInfoLength-5) , accInfoLength)))
                {
                    Log.e("GetSmsTextIfUserAccountNumberExist","accountNumber Exist ");
                    accountNumber = accountNumberList.get(i).getNumber();
                    return msgText;
                }
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Log.e("IsUserAccountNumber","IsUserAccountNumber JsonProcessingException occured!");
        }
        return null;
    }

    public String GetAmountFromText(String smsText)
    {
        String amount = "";
        // For "1,234,567" the indexes are [1, 5]. GetBeforeNumbers gives "1", and GetAfterNumbers
        // gives "234" and "567", so the amount is "1234567".
        List<Integer> indexList = GetCommaIndexes(smsText);
        for(int j = 0; j < indexList.size(); j++)
            Log.e("MyCustomReceiver","list item: "+String.valueOf(indexList.get(j)));

        // GetCommaIndexes returns [-1] when the text has no comma, and this check then returns the
        // empty string.
        if (indexList.isEmpty() || indexList.get(0) < 0)
            return amount;

        amount+=GetBeforeNumbers(smsText, indexList.get(0));
        for(int j = 0; j < indexList.size(); j++)
            amount+=GetAfterNumbers(smsText, indexList.get(j));

        return amount;
    }

    public List<Integer> GetCommaIndexes(String str)
    {
        List<Integer> myList = new ArrayList<Integer>();
        // This first index is added even when it is -1, which is what the caller's get(0) < 0
        // check relies on.
        int index=str.indexOf(",");
        myList.add(index);
        int after;
        while(index>=0)
        {
            Log.e("MyCustomReceiver","before index: "+index);
            after=str.indexOf(",", index+1);
            // The run continues only while the next comma sits exactly four positions after the
            // previous one, with three characters between them. The first gap ends the scan, so
            // "12,345,678" yields [2, 6].
            if(after == index+4)
            {
                myList.add(str.indexOf(",", index+1));
                index=str.indexOf(",", index+1);

                Log.e("MyCustomReceiver","after index: "+index);
            }
            else
                return myList;

        }
        return myList;
    }

    public String GetBeforeNumbers(String smsText, int commaIndex)
    {
        String number="";
        char ch;
        // Counting i down from 3 to 1 reads the three characters before the comma from left to
        // right. Positions outside the text are skipped and non-digits are dropped, so "Amt:5,000"
        // gives "5".
        for(int i = 3; i > 0; i--)
        {
            if (commaIndex - i < 0 || commaIndex - i >= smsText.length())
                continue;
            ch = smsText.charAt(commaIndex - i);
            if (Character.isDigit(ch))
                number += ch;
        }
        return number;
    }

    public String GetAfterNumbers(String smsText, int commaIndex)
    {
        // Both bounds are clamped to the text, so a comma near the end yields a shorter or empty
        // result. The characters are not checked for digits.
        int start = Math.max(0, Math.min(commaIndex + 1, smsText.length()));
        int end = Math.max(start, Math.min(commaIndex + 4, smsText.length()));
        return smsText.substring(start, end);
    }
}
