/*
 * Reports facts about the host app's build: whether it is debuggable, its package and installer
 * names, a hash of its signing certificate, and whether it is signed with the Android debug
 * certificate. isSigned is the core check, and isCurrentApplicationSigned and isBuildExpired give
 * it a context taken either by reflection or from the lifecycle listener's current activity. A
 * build counts as expired only when it is debug-signed and the clock is past the fixed expiration
 * time. showBuildExpirationMessage then posts an alert onto the main thread.
 */
package com.galvera.Galvera.data;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class GalveraBuild {
	
	public static final String GALVERA_API_VERSION = "1";
	public static final String GALVERA_SDK_VERSION = "1530";
	
	public static final GregorianCalendar GALVERA_BUILD_EXPIRATION_TIME = new GregorianCalendar(2016, 8, 12, 16, 0); // note: month is 0 based
	
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	
	public static boolean isDebuggable(Context ctx)
	{
	    boolean debuggable = false;

	    PackageManager pm = ctx.getPackageManager();
	    try
	    {
	        ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
	        // True only when the FLAG_DEBUGGABLE bit is set in the application flags; a failed
	        // lookup leaves the result false.
	        debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	GalveraDeviceLog.warning("Couldn't get debuggable status");
	    }

	    return debuggable;
	}
	
	public static boolean isCurrentApplicationSigned()
	{
		Application app = null;
		try
		{
			// ActivityThread is a non-public framework class, so its static currentApplication is
			// reached by reflection to get an Application without a caller-supplied Context; any
			// failure leaves app null and the method returns false.
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("currentApplication");
			app = (Application) method.invoke(null, (Object[]) null);
		}
		catch (Exception e)
		{
			GalveraDeviceLog.warning("Weird error");
		}
		
		boolean signed = false;
		if ( null != app )
		{
			GalveraDeviceLog.debug("Application is: " + app);
			signed = isSigned(app.getApplicationContext());
		}
		
		return signed;
	}
	
	public static String getInstallerPackageName(Context ctx)
	{
		String packageName = getPackageName(ctx);
		String installer = null;
		try
		{
			// Exceptions are swallowed, so the caller gets null both when no installer is recorded
			// and when the lookup fails.
			installer = ctx.getApplicationContext().getPackageManager().getInstallerPackageName(packageName);
		}
		catch (Exception e)
		{
		}
		return installer;
	}
	
	public static String getSigningKeyHash(Context ctx)
	{
		String signature = null;
		try
		{
			String packageName = ctx.getApplicationContext().getPackageName();
			PackageInfo packageInfo = ctx.getApplicationContext().getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			
			// Each signature is hashed with SHA-1 and Base64-encoded without line breaks, but each
			// pass overwrites the previous value, so with several signers only the last hash is
			// returned; null comes back when there are no signatures or a lookup fails.
			for (Signature s : packageInfo.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(s.toByteArray());
				signature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				
				GalveraDeviceLog.debug("Digest: " + signature);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			GalveraDeviceLog.warning(e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			GalveraDeviceLog.warning(e.getMessage());
		}
		
		return signature;
	}
	
	public static String getPackageName(Context ctx)
	{
		String packageName = null;
		try
		{
			packageName = ctx.getApplicationContext().getPackageName();
		}
		catch (Exception e)
		{
		}
		return packageName;
	}
	
	public static boolean isSigned(Context ctx)
	{
		// Defaults to true, so a missing package or an unparsable certificate reports the build as
		// signed rather than debug-signed.
		boolean signed = true;
		try
		{
			String packageName = ctx.getApplicationContext().getPackageName();
			PackageInfo packageInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			Signature[] sigs = packageInfo.signatures;
			for ( int i = 0; i < sigs.length; i++)
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream stream = new ByteArrayInputStream(sigs[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				// One certificate matching the debug subject is enough to mark the whole package
				// unsigned and end the loop.
				if ( cert.getSubjectX500Principal().equals(DEBUG_DN) )
					signed = false;
				if ( !signed )
					break;
			}
		}
		catch (PackageManager.NameNotFoundException | CertificateException e)
		{
			GalveraDeviceLog.warning("Error resolving signature");
		}
		
		return signed;
	}
	
	public static boolean isBuildExpired()
	{
		boolean expired = false;
		
		// Both conditions are needed: release-signed builds never expire, and debug-signed ones
		// expire only once the current time is after the expiration constant.
		if ( !isSigned(GalveraApplicationLifecycleListener.getCurrentActivity()) && new GregorianCalendar().after(GALVERA_BUILD_EXPIRATION_TIME) )
		{
			expired = true;
			GalveraDeviceLog.warning("Build has expired");
		}
		
		return expired;
	}
	
	public static void showBuildExpirationMessage()
	{
		GalveraDeviceLog.entered();
		
		// Dialogs must be built and shown on the UI thread, so the work is posted to the main
		// looper; the dialog uses whichever activity is current when the runnable runs, not when
		// it was posted.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				GalveraDeviceLog.debug("Trying to open alert dialog");
		    	AlertDialog alertDialog = new AlertDialog.Builder(GalveraApplicationLifecycleListener.getCurrentActivity()).create();
		    	alertDialog.setTitle("Galvera SDK");
		    	alertDialog.setMessage("This build has expired, please upgrade");
		    	// The listener is empty, so pressing OK only dismisses the dialog.
		    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		    	alertDialog.show();
			}
		});
	}
}
