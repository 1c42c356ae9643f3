/*
 * Keeps one status-bar notification in step with the number of stored tickets and unread messages.
 * updateNotification compares the current counts from TicketDatabaseHelper with the counts that
 * the previous call saved in shared preferences. It saves the new counts and then either posts the
 * notification or, when both counts are zero, removes it. Tapping the notification opens
 * HTDActivity on a start fragment chosen by which counts are nonzero.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;

public class NotificationHelper {

	private static NotificationHelper instance = null;
	private static String logTag = "NotificationHandler";
	private Context context = null;
	
	private NotificationHelper(Context context) {
		this.context = context;
	}
		
    /**
     * The first context passed is kept for the life of the process, and later calls ignore their
     * argument. Creation is not synchronized.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }

        return instance;
    }
	
	public void updateNotification( String ticketTitle ) {
		NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if ( notificationManager != null ) {
			// gespeicherte Informationen ermitteln
			SharedPreferences settings = this.context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorSP = settings.edit();
			
			// -1 marks a value that was never stored. It is replaced by 0, so the first run
			// compares against zero and alerts if anything exists.
			int numBerechtigungenAlt = settings.getInt("NOTI_NUM_ACTIVE_TICKETS", -1);	
			int numMitteilungenAlt = settings.getInt("NOTI_NUM_UNREAD_MESSAGES", -1);	
			
			if (numBerechtigungenAlt == -1) {
				editorSP.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
				editorSP.commit();
				numBerechtigungenAlt = 0;
			}
			if (numMitteilungenAlt == -1) {
				editorSP.putInt("NOTI_NUM_UNREAD_MESSAGES", 0);
				editorSP.commit();
				numMitteilungenAlt = 0;
			}
	
			// aktuelle Ticket- und Mitteilungs-Anzahl ermitteln
			int numBerechtigungenAktuell = TicketDatabaseHelper.getInstance(this.context).getBerechtigungIds().size();
			int numMitteilungenAktuell = TicketDatabaseHelper.getInstance(this.context).getMitteilungen( true ).size();
			editorSP.putInt("NOTI_NUM_ACTIVE_TICKETS", numBerechtigungenAktuell);	
			editorSP.putInt("NOTI_NUM_UNREAD_MESSAGES", numMitteilungenAktuell);	
			editorSP.commit();
			
			// update Notification Bar
			int numUpdateFlags = 0;
			int numDefaults = 0;
			
			// Default sound, vibration and lights are requested only when a count grew since the
			// last call; a drop or no change updates the text silently. For example, 1 stored
			// ticket and 2 tickets now gives an alert.
			if ( numBerechtigungenAktuell > numBerechtigungenAlt || numMitteilungenAktuell > numMitteilungenAlt ) {
				numUpdateFlags = 2;
				numDefaults = Notification.DEFAULT_ALL;
			}				
			
			// Pruefen ob Tickets und/oder Mitteilungen vorhanden sind
			String ticketString = "";
			if ( numBerechtigungenAktuell == 1 )
				ticketString = this.context.getString(R.string.notify_ein_ticket);
			else if( numBerechtigungenAktuell > 0 )
				ticketString = ""+numBerechtigungenAktuell+" "+this.context.getString(R.string.notify_aktuelle_tickets);
			
			String mitteilungenString = "";
			if( numMitteilungenAktuell == 1 )
				mitteilungenString = this.context.getString(R.string.notify_eine_nachricht);
			else if( numMitteilungenAktuell > 0 )
				mitteilungenString = ""+numMitteilungenAktuell+" "+this.context.getString(R.string.notify_nachrichten);
			
			// For example, 2 tickets and 1 message give the ticket text, the notify_und text, then
			// the single-message text and a final period. With no tickets, only the message text
			// and the period remain.
			String contentText = "";
			
			if( ticketString.length() > 0 ) {
				contentText += ticketString;
				
				if( numMitteilungenAktuell > 0 )
					contentText += " "+this.context.getString(R.string.notify_und)+" ";
			}
			
			contentText += mitteilungenString+".";
			
			// FRAGMENT
			int startFragment = 0;

			if (numMitteilungenAktuell > 0)
				startFragment = 6;
			// Tickets win over messages because this assignment comes second. With neither, no
			// startWithFragment extra is sent.
			if (numBerechtigungenAktuell > 0)
				startFragment = 2;

			Bundle args = new Bundle();
			args.putString("url",AppController.getServerUrl());
			if (startFragment != 0)
				args.putInt("startWithFragment", startFragment);

			Intent openIntent = new Intent (context.getApplicationContext(), HTDActivity.class);
			openIntent.putExtras(args);
			openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			numUpdateFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_UPDATE_CURRENT with the fixed request code 0 makes a repeated call replace the
			// extras of the pending intent already posted, so the start fragment stays current.
			PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, openIntent, numUpdateFlags);

			// Notification erzeugen
			Notification notification = new NotificationCompat.Builder( this.context )
			  .setTicker( ticketTitle )
			  .setSmallIcon(R.drawable.ht_logo)
			  .setContentTitle(this.context.getString(R.string.title_HT))
			  .setContentText(contentText)
			  .setWhen(System.currentTimeMillis())
			  .setContentIntent(contentIntent)
			  .build();
				
			notification.flags |= numUpdateFlags;
			notification.defaults = numDefaults;
	        
			// pruefen ob eine Notification erstellt oder entfernt werden muss
			if (numBerechtigungenAktuell == 0 && numMitteilungenAktuell == 0) {
				// When both counts are zero, this notification is removed, and cancelAll also
				// removes every other notification of the app.
				notificationManager.cancel(19690206);
        		notificationManager.cancelAll();

				Log.d(logTag, "cancelled19690206");
			} else {
				notificationManager.notify(19690206, notification);
				Log.d(logTag, "updated19690206");
            }
		}
	}
}
