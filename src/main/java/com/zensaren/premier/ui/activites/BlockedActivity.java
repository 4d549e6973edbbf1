/*
 * Shows a blocked screen and waits, through three Firestore snapshot listeners, on the school,
 * user and branch office documents whose ids SettingsManager supplies. Each listener stores its
 * document's trimmed status in a shared field and then checks all three. The first update that
 * finds every status equal to S clears the blocked flag, starts MainActivity and finishes this
 * screen. Errors, missing documents and missing status fields are logged to Crashlytics and leave
 * the stored status unchanged. Listeners are registered in onCreate and removed in onDestroy.
 */
package com.zensaren.premier.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

public class BlockedActivity extends AppCompatActivity {

    FirebaseFirestore db;
    /**
     * Kept so that onDestroy can remove each listener. They are set only through setUpFirebase, so
     * onDestroy relies on onCreate having run it.
     */
    ListenerRegistration schoolListener, userListener, branchOfficeListener;
    /**
     * Statuses start empty, so the all-S check fails until every document has delivered an S. For
     * example, school S and branch office S with no user snapshot yet keeps the screen up.
     */
    String userStatus = "", branchOfficeStatus = "";
    String schoolStatus = "";
    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        // Must exist before setUpFirebase runs, since the three document ids are read from it.
        settingsManager = new SettingsManager(this);

        setUpFirebase();
    }

    public void setUpFirebase(){
        db = FirebaseFirestore.getInstance();
        getSchoolFirebase();
        getUserFirebase();
        getBranchOfficeFirebase();
    }

    public void getSchoolFirebase(){

        // The school id is turned into a string to name the document.
        final DocumentReference docRef = db.collection("schools").document(String.valueOf(settingsManager.getIdSchool()));
        // The listener is removed in onDestroy, so a finished screen starts MainActivity no more.
        schoolListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {

                // A document without a status field makes get return null, and the toString call
                // then throws; the catch below logs that under code 602.
                try {
                    if (e != null) {
                        // A listener error is logged as code 603 and returns early, so the last
                        // stored school status is kept.
                        Crashlytics.log("Code 603 - User "+ settingsManager.getIdParentUser() +" - School "+ settingsManager.getIdSchool()+" firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        schoolStatus = snapshot.get("status").toString().trim();
                        // All three listeners run this same check, so whichever document arrives
                        // last with S is the one that opens MainActivity.
                        if ((schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S"))){
                            settingsManager.setHasBlocked(false);
                            Intent intent = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Thrown on purpose so that a missing document reaches the catch: the log
                        // line there says 602, while the exception message carries 601.
                        throw new NullPointerException("Code 601 - School 8 - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                    Crashlytics.log("Code 602 - School 8 - Firebase value in school document is null");
                    Crashlytics.logException(ex);
                }
            }
        });
    }

    public void getUserFirebase(){

        final DocumentReference docRef = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser()));
        userListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {

                try {
                    if (e != null) {
                        Crashlytics.log("Code 603 - User "+ settingsManager.getIdParentUser() +" - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        // Updates only the user's share of the state; the school and branch office
                        // values come from their own listeners.
                        userStatus = snapshot.get("status").toString().trim();
                        if ((schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S"))){
                            settingsManager.setHasBlocked(false);
                            Intent intent = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        throw new NullPointerException("Code 601 - User "+ settingsManager.getIdParentUser() +" - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                    Crashlytics.log("Code 602 - User "+ settingsManager.getIdParentUser() +" - Firebase value in user document is null");
                    Crashlytics.logException(ex);
                }

            }
        });
    }

    public void getBranchOfficeFirebase(){

        final DocumentReference docRef = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()));
        branchOfficeListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {

                try {
                    if (e != null) {
                        Crashlytics.log("Code 603 - Branch office "+ settingsManager.getIdBranchOffice() +" - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");
                        branchOfficeStatus = snapshot.get("status").toString().trim();
                        if ((schoolStatus.equals("S") && branchOfficeStatus.equals("S") && userStatus.equals("S"))){
                            settingsManager.setHasBlocked(false);
                            Intent intent = new Intent(BlockedActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        throw new NullPointerException("Code 601 - Branch Office "+ settingsManager.getIdBranchOffice() +" - Firebase document does not exist ");
                    }
                } catch (Exception ex) {
                    Crashlytics.log("Code 602 - Branch office "+ settingsManager.getIdBranchOffice() +" - Firebase value in branch office document is null");
                    Crashlytics.logException(ex);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listeners stops callbacks that could otherwise still start MainActivity
        // after this screen is gone.
        schoolListener.remove();
        userListener.remove();
        branchOfficeListener.remove();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close this screen; instead the home intent moves
        // the app to the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
