package com.Renrivo.android.slitte.manager

import android.Manifest
import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.utilities.logger.Log

object PermissionManager {

	/**
	 * Each code maps back to exactly one entry in onRequestPermissionsResult, so the codes must
	 * stay distinct.
	 */
	private const val PERMISSION_REQUEST_MICROPHONE = 250
	private const val PERMISSION_REQUEST_LOCATION = 251
	private const val PERMISSION_REQUEST_CONTACTS = 252
	private const val PERMISSION_REQUEST_CAMERA = 253
	private const val PERMISSION_REQUEST_CALENDAR = 254
	private const val PERMISSION_REQUEST_SENSORS = 248
	private const val PERMISSION_REQUEST_PHOTO = 245
	private const val PERMISSION_REQUEST_PHONE = 249
	private const val PERMISSION_REQUEST_STORAGE = 246
	private const val PERMISSION_REQUEST_SMS = 247
	private const val PERMISSION_REQUEST_ZIMO_BLE = 12942

	@JvmStatic
	var isGeoNeverShowAgain = false
	/**
	 * Set while a PHOTO request is pending and reset by any permission result.
	 */
	var isPhotoPermissionRequestOpen = false

	/** contains different callbacks and it's id values for the creating request **/
	private val m_callbacks: SparseArray<IValueCallback<Boolean>?> = SparseArray()
	private val m_CustomCallbacks: SparseArray<IValueCallback<PermissionStatus>?> = SparseArray()

	/**
	 * Checks for a given permission if the permission is already given.
	 *
	 * If the permission is already given then the given callback will be called with true.
	 * if not, then it will open an permission request.
	 * After a decision is made by the user, it will call the callback with the decision (parameter granted = true)
	 *
	 * @param activity    Activity for opening the permission request popup
	 * @param permission  permission to check
	 * @param callback    called after a user decides about the permission, which was created in
	 * [checkPermission].
	 */
	@JvmStatic
	fun checkPermissionRequest(activity: Activity?, permission: RequestPermissionCall.PERMISSIONS,
		callback: IValueCallback<Boolean>?) {
		// Maps by position: the numeric value of the incoming permission is used as an index into
		// PERMISSIONS.values(). Reordering or inserting entries in PERMISSIONS changes which
		// permission is requested, and a value outside 0..10 throws
		// ArrayIndexOutOfBoundsException.
		checkPermission(activity, PERMISSIONS.values()[permission.value], callback)
	}

	/**
	 * Checks for a given permission if the permission is already given.
	 *
	 * If the permission is already given then the given callback will be called with true.
	 * if not, then it will open an permission request.
	 * After a decision is made by the user, it will call the callback with the decision (parameter granted = true)
	 *
	 * @param activity    Activity for opening the permission request popup
	 * @param permission  permission to check
	 * @param callback    called after a user decides about the permission, which was created in
	 * [checkPermission].
	 */
	@JvmStatic
	fun checkPermission(activity: Activity?, permission: PERMISSIONS, callback: IValueCallback<Boolean>?) {
		if(activity != null && callback != null) {
			// Keyed by ordinal, so a second request for the same permission before its result
			// arrives replaces the earlier callback. Only the latest one is called.
			m_callbacks.put(permission.ordinal, callback)
			if(!permission.hasPermission()) {
				val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager
				// currentFocus is null when nothing has focus. A throwaway View is used instead so
				// the call does not fail on null.
				imm.hideSoftInputFromWindow((activity.currentFocus?: View(activity)).windowToken, 0)
				val m_requestId = when(permission) {
					PERMISSIONS.CALENDAR -> PERMISSION_REQUEST_CALENDAR
					PERMISSIONS.CAMERA -> PERMISSION_REQUEST_CAMERA
					PERMISSIONS.CONTACTS -> PERMISSION_REQUEST_CONTACTS
					PERMISSIONS.LOCATION -> PERMISSION_REQUEST_LOCATION
					PERMISSIONS.MICROPHONE -> PERMISSION_REQUEST_MICROPHONE
					PERMISSIONS.PHONE -> PERMISSION_REQUEST_PHONE
					PERMISSIONS.SENSORS -> PERMISSION_REQUEST_SENSORS
					PERMISSIONS.SMS -> PERMISSION_REQUEST_SMS
					PERMISSIONS.STORAGE -> PERMISSION_REQUEST_STORAGE
					PERMISSIONS.PHOTO -> {
						isPhotoPermissionRequestOpen = true
						PERMISSION_REQUEST_PHOTO
					}
					PERMISSIONS.ZIMO_BLE -> PERMISSION_REQUEST_ZIMO_BLE
				}
				// Handler() binds to the calling thread's Looper, so this must be called on a
				// thread that has one (the main thread). The request itself goes out 300 ms later.
				Handler().postDelayed({
					ActivityCompat.requestPermissions(activity, permission.value, m_requestId)
				}, 300)
			}
			else {
				// Already granted: the callback runs synchronously before this method returns.
				m_callbacks[permission.ordinal]!!.callback(true)
				m_callbacks.remove(permission.ordinal)
			}
		}
	}

	/**
	 * Checks for a location permission
	 *
	 * If the permission permission is already given then the given callback will be called with true.
	 * if not, then it will open an permission request.
	 * After a decision is made by the user, it will call the callback with the decision (parameter granted = true)
	 * If the location permission was denied permanently before and is still not granted,
	 * a dialog is shown which leads to the app settings
	 * @param activity Activity					        Activity for opening the permission request popup; can't be null otherwise no permission check is possible
	 * @param useWebDialog Boolean          			  if main dialog should be a webdialog (else it's a native dialog)
	 * @param extendedDialogText String         optional dialog text for dialog (if certain dialog should be displayed)
	 * @param callback IValueCallback<Boolean>			called after a user decides about the permission, which was created in [checkPermission]; can't be null otherwise no permission check is possible
	 */
	@JvmStatic
	fun checkLocationPermissionExtended(activity: Activity, extendedDialogText: String? = null, useWebDialog: Boolean = true, callback: IValueCallback<Boolean>){
			// Read before the request is shown, because the prompt changes what
			// shouldShowRequestPermissionRationale returns. This is also true when location was
			// never asked, so a first-time denial also leads to the settings dialog.
			val permissionWasDeniedAlways = hasAlwaysDeniedLocationPermission(activity)
			checkPermission(activity, PERMISSIONS.LOCATION, object : IValueCallback<Boolean> {
					override fun callback(isGranted: Boolean) {
							if (!isGranted) {
								if (permissionWasDeniedAlways) {
									// On OK the settings page opens and the callback is not called
									// at all. Only the Back choice reports false.
									showActivatePermissionsManuallyDialog(activity, extendedDialogText, useWebDialog, callback)
								} else {
									// permission asked again and user declined
									callback.callback(false)
								}

							} else {
								callback.callback(true)
							}
					}
			})
	}

	/**
	 * Specific BLE connection method for checkLocationPermissionExtended()
	 * use this if certain callback for the user (with another dialog) should be displayed or this makes sense in your current context
	 * otherwise use checkLocationPermissionExtended()
	 * @param activity Activity					        Activity for opening the permission request popup; can't be null otherwise no permission check is possible
	 * @param useWebDialog Boolean          			  if main dialog should be a webdialog (else it's a native dialog)
	 * @param extendedDialogText String               optional dialog text for dialog (if certain dialog with this text should be displayed)
	 * @param callback IValueCallback<Boolean>			  should returns 'true' if BLE connection works or callback was successful or should returns 'false' if BLE connection failed or use of BLE was failed
	 **/
	@JvmStatic
	fun checkBluetoothAndLocationPermissionExtended(activity: Activity, extendedDialogText: String? = null, useWebDialog: Boolean = true, callback: IValueCallback<Boolean>){
		// Location is only checked after Bluetooth is on. If enabling is refused, the location
		// prompt is skipped and false is reported.
		if(!BluetoothManager.getInstance().isBluetoothEnabled){
			BluetoothManager.getInstance().enableBluetooth(activity, object : IValueCallback<Boolean>{
				override fun callback(enabled: Boolean) {
					if(enabled){
						checkLocationPermissionExtended(activity, extendedDialogText, useWebDialog, callback  )
					} else {
						callback.callback(false)
					}
				}
			})
		}else{
			checkLocationPermissionExtended(activity, extendedDialogText, useWebDialog, callback )
		}
	}

	/**
	 * Display a dialog where the app opens the phone setting and displays the current app settings
	 * @param activity Activity					        Activity for opening the permission request popup; can't be null otherwise no permission check is possible
	 * @param useWebDialog Boolean          			  if main dialog should be a web dialog (default = true, else it's a native dialog)
	 * @param dialogText optional dialog text for dialog (if certain dialog with this text should be displayed, default = null)
	 * @param deniedCallback IValueCallback<Boolean>	callback for user again with optional text display;  can't be null otherwise no permission check is possible
	 **/
	fun showActivatePermissionsManuallyDialog(activity: Activity, dialogText:String? = null, useWebDialog: Boolean = true, deniedCallback: IValueCallback<Boolean>) {

		// Without an app context no dialog is shown and the callback is never called.
		SlitteApp.getAppContext()?.let {
			val STR_OK = it.getString(R.string.STR_PERMISSION_DIALOG_OK)
			val STR_BACK = it.getString(R.string.STR_BACK)
			if(useWebDialog){
				WebDialogUtil.createConfirmWebDialog(activity,
					"",
					if(dialogText.isNullOrEmpty()) it.getString(R.string.STR_PERMISSION_DIALOG_LOCATION_DEFAULT_TEXT) else dialogText,
					STR_OK,
					STR_BACK,
					OnConfirmDialogResultCallback { confirmed ->
						if (confirmed == 1) {
							// Returning from the settings page does not trigger any callback.
							openPhoneSettings(activity, false)
						} else {
							deniedCallback.callback(false)
						}
					}, null);
			}else{
				// The native path passes dialogText unchanged (no default text), and Back has no
				// listener, so deniedCallback is never called here.
				DialogManager.show(activity,
					"",
					dialogText,
					STR_OK,
					View.OnClickListener { openPhoneSettings(activity, false) },
					STR_BACK,null, true);
			}
		}
	}

	/**
	 * Opens the phone settings with the app settings for activating the permissions
	 * @param activity Activity            Activity; can't be null for calling an intent (if null no intent is possible)
	 * @param openInNewTask Boolean        if phone settings should be displayed in new task (for BLE-context as example)
	 */
	fun openPhoneSettings(activity: Activity?, openInNewTask: Boolean) {
		if(activity != null) {
			val intent = Intent()
			intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
			if(openInNewTask){
				// Only added when requested by the caller.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}
			// The "package" scheme with this package name opens this app's own details page.
			val uri = Uri.fromParts("package", activity.packageName, null)
			intent.data = uri
			activity.startActivity(intent)
		}
	}

	/**
	 * Checks if the location permission is always denied
	 *
	 * @param activity Activity for opening the permission request popup
	 * @return returns true when the location is always denied, else false
	 */
	fun hasAlwaysDeniedLocationPermission(activity: Activity): Boolean {
		var alwaysDenied = false
		try {
			// Runtime permissions do not exist below M, so the result stays false there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alwaysDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.ACCESS_FINE_LOCATION)
			}
		} catch (e: Exception) {
			// Any exception is logged and reported as false.
			Log.w(TAG, e, "hasAlwaysDeniedLocationPermission exception")
		}
		return alwaysDenied
	}


	/**
	 * Checks if the permission is already granted
	 *
	 * @param activity    Activity for checking the permission
	 * @param permission  permission to check: 0 = location, 1 = bluetooth
	 * @param callback    called with the state of the permission and of the feature
	 */
	@JvmStatic
	fun isPermissionAlreadyGranted(activity: Activity?, permission: Int?,
                                 callback: IValueCallback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse>?) {
		// If any argument is null, nothing happens and the callback is not called.
		if (callback != null && permission != null  && activity != null) {
			when(permission){
				// location permission
				0 ->  {
					val finePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
					val coarsePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)

					// Both fine and coarse location must be granted.
					val bluetoothFeaturePermission = if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED) {
						true // permission
					} else {
						false // no permission
					}

					val bluetoothFeatureLocation =SlitteApp.getAppContext()?.let { StaticMethods.isLocationEnabled(it) }


					// Throws NullPointerException when the app context is not available.
					val isGranted = IsPermissionGrantedCall.IsPermissionGrantedCallResponse(bluetoothFeaturePermission, bluetoothFeatureLocation!!)
					callback.callback(isGranted)
				}
				// Bluetooth permission
				1 ->  {
					val finePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH)

					val bluetoothFeaturePermission = if (finePermission == PackageManager.PERMISSION_GRANTED) {
						true // permission
					} else {
						false // no permission
					}
					// The second field holds whether the Bluetooth adapter is enabled, not a
					// location state.
					val bluetoothFeatureLocation = BluetoothManager.getInstance().isBluetoothEnabled

					val isGranted = IsPermissionGrantedCall.IsPermissionGrantedCallResponse(bluetoothFeaturePermission, bluetoothFeatureLocation)
					callback.callback(isGranted)
				}
				// unsupported permission
				else -> callback.callback(IsPermissionGrantedCall.IsPermissionGrantedCallResponse(false, false))
			}
		}
	}

	/**
	 * Checks for a given permission if the permission is already given.
	 *
	 * If the permission is already given then the given callback will be called with GRANTED.
	 * if not, then it will open an permission request.
	 * After a decision is made by the user, it will call the callback with the decision (GRANTED, DECLINED or ASKED)
	 *
	 * @param activity    Activity for opening the permission request popup
	 * @param permission  permission to check
	 * @param callback    called after a user decides about the permission
	 */
	@JvmStatic
	@JvmOverloads
	fun checkCustomPermission(activity: Activity?, permission: PERMISSIONS?, callback: IValueCallback<PermissionStatus>?, message: String? = null) {
			if (activity != null && permission != null && callback != null) {
				m_CustomCallbacks.put(permission.ordinal, callback)
				if (!permission.hasPermission()) {
						val m_requestId = when (permission) {
								PERMISSIONS.CALENDAR     -> PERMISSION_REQUEST_CALENDAR
								PERMISSIONS.CAMERA       -> PERMISSION_REQUEST_CAMERA
								PERMISSIONS.CONTACTS     -> PERMISSION_REQUEST_CONTACTS
								PERMISSIONS.LOCATION     -> PERMISSION_REQUEST_LOCATION
								PERMISSIONS.MICROPHONE   -> PERMISSION_REQUEST_MICROPHONE
								PERMISSIONS.PHONE        -> PERMISSION_REQUEST_PHONE
								PERMISSIONS.SENSORS      -> PERMISSION_REQUEST_SENSORS
								PERMISSIONS.SMS          -> PERMISSION_REQUEST_SMS
								PERMISSIONS.STORAGE      -> PERMISSION_REQUEST_STORAGE
								PERMISSIONS.PHOTO        -> {
										isPhotoPermissionRequestOpen = true
										PERMISSION_REQUEST_PHOTO
								}
								PERMISSIONS.ZIMO_BLE     -> PERMISSION_REQUEST_ZIMO_BLE
						}
						// Unlike checkPermission, the keyboard is not hidden and the request is
						// sent immediately.
						ActivityCompat.requestPermissions(activity, permission.value, m_requestId)
				} else {
						m_CustomCallbacks[permission.ordinal]!!.callback(PermissionStatus.GRANTED)
						m_CustomCallbacks.remove(permission.ordinal)
				}
			}
	}

	/**
	 * results for a requested permission
	 */
	@JvmStatic
	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		// Cleared for every result, not only for the photo request code.
		isPhotoPermissionRequestOpen = false
		val permission = when(requestCode){
			PERMISSION_REQUEST_CALENDAR -> PERMISSIONS.CALENDAR
			PERMISSION_REQUEST_CAMERA -> PERMISSIONS.CAMERA
			PERMISSION_REQUEST_CONTACTS -> PERMISSIONS.CONTACTS
			PERMISSION_REQUEST_LOCATION -> PERMISSIONS.LOCATION
			PERMISSION_REQUEST_MICROPHONE -> PERMISSIONS.MICROPHONE
			PERMISSION_REQUEST_PHONE -> PERMISSIONS.PHONE
			PERMISSION_REQUEST_SENSORS -> PERMISSIONS.SENSORS
			PERMISSION_REQUEST_SMS -> PERMISSIONS.SMS
			PERMISSION_REQUEST_STORAGE -> PERMISSIONS.STORAGE
			PERMISSION_REQUEST_PHOTO -> PERMISSIONS.PHOTO
			PERMISSION_REQUEST_ZIMO_BLE -> PERMISSIONS.ZIMO_BLE
			else -> null
		}

		// Unknown request codes are ignored and no callback is called.
		permission?.let {
			// The boolean callback map wins. If both maps hold an entry for this permission, only
			// the boolean one is served and the custom one stays registered.
			m_callbacks[it.ordinal]?.let { value->
				if (grantResults.isNotEmpty()) {
					//if one of the result is granted return success
					for (grantResult in grantResults) {
						if (grantResult == PackageManager.PERMISSION_GRANTED) {
							value.callback(true)
							m_callbacks.remove(it.ordinal)
							return
						}
					}
				}
				value.callback(false)
				m_callbacks.remove(it.ordinal)
			} ?: m_CustomCallbacks[it.ordinal]?.let { value->
					if (grantResults.isNotEmpty()) {
							// Only the first result decides. For example, LOCATION with fine
							// denied and coarse granted reports DECLINED.
							if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Is GRANTED
									value.callback(PermissionStatus.GRANTED)
									m_CustomCallbacks.remove(it.ordinal)
							} else { // Is DECLINED
									value.callback(PermissionStatus.DECLINED)
									m_CustomCallbacks.remove(it.ordinal)
							}
					} else { // Permissions ASKED
							// An empty result array reports ASKED and keeps the callback
							// registered, so a later result for the same request code still
							// reaches it.
							value.callback(PermissionStatus.ASKED)
					}
			}
		}
	}

	/**
	 * used to add a own ValueCallback. Use this only when you (or others) want to keep the functionality
	 * of requesting permissions to the ActivityCallback subscribers. Otherwise use:
	 *
	 * [.checkPermission] instead
	 *
	 * @param permission to get
	 * @param callback   callback
	 */
	@JvmStatic
	fun putCallback(permission: PERMISSIONS, callback: IValueCallback<Boolean>?){
		// A null callback may be stored. Lookups then fall through to the custom callback map.
		m_callbacks.put(permission.ordinal, callback)
	}

	/**
	 * @see .putCallback
	 */
	@JvmStatic
	fun putCustomCallback(permission: PERMISSIONS, callback: IValueCallback<PermissionStatus>?){
			m_CustomCallbacks.put(permission.ordinal, callback)
	}

	/**
	 * removes the `callback` from [PermissionManager]. This was called automatically, when the use declined
	 * the permission request, when once the callback was called.
	 *
	 * callback was only automatically deleted when it was called.  Call this method, if you don't want this callback
	 * to be called anymore and is no longer in the context you want. Else you could get
	 * several times one callback without the need.
	 *
	 * @param permission to remove
	 */
	fun removeCallback(permission: PERMISSIONS){
		// Only the boolean callback map is cleared. Custom callbacks stay registered.
		m_callbacks.remove(permission.ordinal)
	}

	/**
	 * represents the supported android permission groups
	 * @param value android permissions of the group
	 */
	enum class PERMISSIONS(vararg var value: String) {
		/**
		 * Order matters. The ordinal is the key in both callback maps and the index used by
		 * checkPermissionRequest, so append new entries at the end only.
		 */
		CALENDAR(permission.READ_CALENDAR, permission.WRITE_CALENDAR),
		/**
		 * CAMERA and MICROPHONE share RECORD_AUDIO, so granting one can make the other report
		 * granted.
		 */
		CAMERA(permission.CAMERA, permission.RECORD_AUDIO),
		CONTACTS(permission.READ_CONTACTS, permission.WRITE_CONTACTS, permission.GET_ACCOUNTS),
		LOCATION(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION),
		PHONE(permission.READ_PHONE_STATE, permission.CALL_PHONE, permission.READ_CALL_LOG, permission.WRITE_CALL_LOG, permission.USE_SIP, permission.PROCESS_OUTGOING_CALLS),
		SENSORS(permission.BODY_SENSORS),
		SMS(permission.SEND_SMS, permission.RECEIVE_SMS, permission.READ_SMS, permission.RECEIVE_WAP_PUSH, permission.RECEIVE_MMS),
		STORAGE(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
		MICROPHONE(permission.RECORD_AUDIO),
		PHOTO(permission.CAMERA),
		ZIMO_BLE(permission.INTERNET, permission.BLUETOOTH, permission.BLUETOOTH_ADMIN, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION);

		/**
		 * True as soon as any one permission of the group is granted. For example, CONTACTS with
		 * only GET_ACCOUNTS granted counts as granted. Below Android M it is always true.
		 */
		fun hasPermission(): Boolean {
			for(permission : String in value) {
				 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					 return true

				 // Throws NullPointerException if the app context is not available yet.
				 if (ContextCompat.checkSelfPermission(SlitteApp.getAppContext()!!, permission) == PackageManager.PERMISSION_GRANTED)
					 return true
			}
			return false
		}

	}

	enum class PermissionStatus {
			ASKED,
			GRANTED,
			DECLINED
	}

	private val TAG = PermissionManager::class.java.simpleName

	/**
	 * retrieves all permission states for the given fields
	 * @param activity        Activity
	 * @param fields          List of permission fields
	 * @return map of all permission states (key = app permission field, value = permission status as integer (enum type))
	 */
	@JvmStatic
	fun getPermissionStates(activity: Activity, fields: Collection<String>) : HashMap<String, Int> {
		val availablePermissions = ArrayList<String>()
		availablePermissions.add("ble")
		availablePermissions.add("location")


		// An empty field list means all supported fields are handled.
		val fieldsToHandle = if(fields.isEmpty()) availablePermissions else fields

		val returnMap = HashMap<String, Int>()
		for(field in fieldsToHandle) {
			// ignore unsupported fields
			if(!availablePermissions.contains(field))
				continue
			val permission = getPermissionState(activity, field)
			// Stores the integer value of the status, not the enum.
			returnMap[field] = permission.value
		}

		return returnMap
	}

	/**
	 * retrieves the permission state for the given field
	 * @param activity        Activity
	 * @param field           App permission field (e.g.: "ble")
	 * @return Permission status (not_granted, granted, should_not_request)
	 * @throws IllegalArgumentException if the field is null or not supported/implemented
	 */
	private fun getPermissionState(activity: Activity, field: String?) : GetAccessStateCall.PermissionStatus {
		// under Android M (6.0) everything is already granted
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return GetAccessStateCall.PermissionStatus.GRANTED
		}

		// Below M, GRANTED is returned even for a null field, because that check runs first.
		requireNotNull(field) { "Argument 'field' cannot be null" }

		// Lower-cased, so "BLE" and "ble" are treated the same here.
		val androidPermissions = when(field.toLowerCase()) {
			"ble" -> {
				ArrayList<String>().apply {
					add(Manifest.permission.BLUETOOTH)
					add(Manifest.permission.ACCESS_COARSE_LOCATION)
				}
			}
			"location" -> {
				ArrayList<String>().apply {
					add(Manifest.permission.BLUETOOTH)
					add(Manifest.permission.ACCESS_FINE_LOCATION)
					add(Manifest.permission_group.LOCATION)
				}
			}
			else -> null
		} ?: throw IllegalArgumentException("Can't process field '${field}'")

		if(androidPermissions.isEmpty())
			return GetAccessStateCall.PermissionStatus.GRANTED

		// to retrieve the summary permission status we have to traverse through all android fields for this app permission
		// and get their individual state. The first one that is not granted decides the overall status:
		// NOT_GRANTED if shouldShowRequestPermissionRationale() is true for it, else SHOULD_NOT_REQUEST
		for(permission in androidPermissions) {
			// activity.checkSelfPermission needs API 23, which the early return above guarantees.
			if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// Rationale true means the user can still be asked (NOT_GRANTED). False means a
				// request would not show a prompt (SHOULD_NOT_REQUEST).
				return if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
					GetAccessStateCall.PermissionStatus.NOT_GRANTED
				else
					GetAccessStateCall.PermissionStatus.SHOULD_NOT_REQUEST
			}
		}

		// only if all android permissions for this app permission are granted, the app permission is granted as well
		return GetAccessStateCall.PermissionStatus.GRANTED
	}
}
