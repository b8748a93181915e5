package pe.dorravex.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.regex.Pattern

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ],
        ),
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class DorravexNativePlugin : Plugin() {
    private var pendingPassengerCameraUri: Uri? = null
    private var pendingPassengerCameraFile: File? = null
    private var pendingPassengerPhotoPickerCallId: String? = null
    private lateinit var passengerPhotoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    @PermissionCallback
    private fun notificationPermissionCallback(call: PluginCall) {
        call.resolve(notificationPermissionResult())
    }


    private fun notificationPermissionResult(): JSObject {
        return JSObject().apply {
            put(
                "notifications",
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // Before Android 13 notifications need no runtime permission
                    "granted"
                } else {
                    // Any state other than granted or denied is reported to JavaScript as
                    // "prompt".
                    when (getPermissionState("notifications")) {
                        PermissionState.GRANTED -> "granted"
                        PermissionState.DENIED -> "denied"
                        else -> "prompt"
                    }
                },
            )
        }
    }

    private fun openPassengerCamera(call: PluginCall) {
        val photoFile = try {
            File.createTempFile("passenger_profile_", ".jpg", context.cacheDir)
        } catch (error: Exception) {
            call.reject("No fue posible preparar la cámara.", "PHOTO_UNAVAILABLE", error)
            return
        }
        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws.
        val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.profile-photos", photoFile)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            // Legacy front-camera hint understood by some camera apps
            putExtra("android.intent.extras.CAMERA_FACING", 1)
            putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Grant flags cover the intent's data and clip data but not extras, so the URI is also
            // set as ClipData to let the camera app write to it.
            clipData = ClipData.newRawUri("profile_photo", photoUri)
        }
        // The temp file is removed when no camera app exists, since nothing will ever fill it.
        if (cameraIntent.resolveActivity(context.packageManager) == null) {
            photoFile.delete()
            call.reject("No encontramos una aplicación de cámara.", "CAMERA_UNAVAILABLE")
            return
        }
        // Pending state is set only once the launch is about to happen, and is reset below if it
        // fails.
        pendingPassengerCameraUri = photoUri
        pendingPassengerCameraFile = photoFile
        try {
            startActivityForResult(call, cameraIntent, "passengerCameraResult")
        } catch (error: Exception) {
            pendingPassengerCameraUri = null
            pendingPassengerCameraFile = null
            photoFile.delete()
            call.reject("No fue posible abrir la cámara.", "CAMERA_UNAVAILABLE", error)
        }
    }

    private fun openPassengerPhotoPicker(call: PluginCall) {
        // Only one picker runs at a time; a second request is rejected instead of replacing the
        // saved call.
        if (pendingPassengerPhotoPickerCallId != null) {
            call.reject(
                "Ya hay una selección de foto en curso.",
                "PHOTO_SELECTION_BUSY",
            )
            return
        }
        // The call is kept by the bridge so it can still be answered when the picker returns.
        bridge.saveCall(call)
        pendingPassengerPhotoPickerCallId = call.callbackId
        try {
            val mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
            val request = PickVisualMediaRequest(mediaType)
            passengerPhotoPickerLauncher.launch(request)
        } catch (error: Exception) {
            pendingPassengerPhotoPickerCallId = null
            call.reject("No fue posible abrir la galería.", "PHOTO_PICKER_UNAVAILABLE", error)
        }
    }

    private fun openPlayStoreListing(call: PluginCall) {
        val packageName = context.packageName
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage("com.android.vending")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The Play Store app is tried first, then the web listing; reject happens only when both
        // fail.
        runCatching { context.startActivity(intent) }.getOrElse {
            runCatching { context.startActivity(webIntent) }.getOrElse {
                call.reject("No pudimos abrir Google Play.", "PLAY_STORE_UNAVAILABLE")
                return
            }
        }
        // Nothing is downloaded in-app, so the counts are zero and downloadId is -1.
        call.resolve(
            JSObject().apply {
                put("state", "store_opened")
                put("progress", 0)
                put("downloadedBytes", 0)
                put("totalBytes", 0)
                put("downloadId", -1)
                put("fileName", "")
                put("canInstall", false)
                put("permissionRequired", false)
                put("error", "")
            },
        )
    }

    private fun passengerAddressText(address: android.location.Address): String {
        // An insertion-ordered set keeps street first and drops repeats, such as a neighborhood
        // equal to the city.
        val lines = linkedSetOf<String>()
        val road = address.thoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val number = address.subThoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val street = listOfNotNull(road, number).joinToString(" ").trim()
        if (street.isNotBlank()) {
            lines.add(street)
        }
        // Skip feature names that are only house numbers or plus codes
        val referenceName = address.featureName
            ?.trim()
            ?.takeIf {
                // For example "345" or a plus code such as "8FVC9G8F+6X" is dropped.
                it.isNotBlank() &&
                    !Pattern.compile("^[0-9-]+$").matcher(it).matches() &&
                    !Pattern.compile("^[23456789CFGHJMPQRVWX]{4,8}\\+[23456789CFGHJMPQRVWX]{2,3}$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(it).matches()
            }
        if (referenceName != null) {
            lines.add(referenceName)
        }
        val neighborhood = address.subLocality?.trim()?.takeIf { it.isNotBlank() }
        val city = address.locality?.trim()?.takeIf { it.isNotBlank() }
        if (neighborhood != null) {
            lines.add(neighborhood)
        }
        if (city != null) {
            lines.add(city)
        }
        // The sub-admin area is used only as a fallback when neither neighborhood nor city is
        // known.
        if (neighborhood == null && city == null) {
            address.subAdminArea?.trim()?.takeIf { it.isNotBlank() }?.let { lines.add(it) }
        }
        // At most four parts are joined, e.g. "Av. Larco 345, Miraflores, Lima".
        return lines.take(4).joinToString(", ")
    }

    @ActivityCallback
    private fun passengerCameraResult(call: PluginCall?, result: ActivityResult) {
        // Pending state is cleared before any early return, so a later result never reuses this
        // file.
        val uri = pendingPassengerCameraUri
        val tempFile = pendingPassengerCameraFile
        pendingPassengerCameraUri = null
        pendingPassengerCameraFile = null
        // With no call left to answer, the temp photo is still deleted so the cache does not fill
        // up.
        val savedCall = call ?: run {
            tempFile?.delete()
            return
        }
        if (result.resultCode != Activity.RESULT_OK) {
            tempFile?.delete()
            savedCall.reject("Selección de foto cancelada.", "PHOTO_SELECTION_CANCELLED")
            return
        }
        if (uri == null) {
            tempFile?.delete()
            savedCall.reject("No fue posible leer la foto.", "PHOTO_UNAVAILABLE")
            return
        }
        // The temp file is deleted by the callback after the upload finishes.
        uploadPassengerPhoto(savedCall, uri, "image/jpeg") { tempFile?.delete() }
    }

    private fun permissionResult(): JSObject =
        JSObject().apply {
            put(
                "location",
                when (getPermissionState("location")) {
                    PermissionState.GRANTED -> "granted"
                    PermissionState.DENIED -> "denied"
                    else -> "prompt"
                },
            )
        }

    fun phoneVerificationIssue(
        error: Exception?,
        autoVerification: Boolean = false,
    ): Pair<String, String> {
        // A non-auth or null error gives an empty code, which matches none of the code checks.
        val code = (error as? FirebaseAuthException)?.errorCode.orEmpty()
        val message = error?.message
        // Branch order matters: network and rate-limit errors win over any auth error code.
        return when {
            error is FirebaseNetworkException ->
                Pair(
                    "NETWORK_REQUEST_FAILED",
                    "Parece que no tienes Internet. Revisa tu conexión e inténtalo otra vez.",
                )

            error is FirebaseTooManyRequestsException ||
                code == "ERROR_TOO_MANY_REQUESTS" ->
                Pair(
                    "TOO_MANY_REQUESTS",
                    "Hiciste varios intentos. Espera unos minutos antes de pedir otro código.",
                )

            code == "ERROR_INVALID_VERIFICATION_CODE" ->
                Pair(
                    "INVALID_VERIFICATION_CODE",
                    "Ese código no coincide. Revísalo en el SMS e inténtalo otra vez.",
                )

            code == "ERROR_SESSION_EXPIRED" || code == "ERROR_CODE_EXPIRED" ->
                Pair(
                    "VERIFICATION_SESSION_EXPIRED",
                    "Ese código ya venció. Pide uno nuevo.",
                )

            // A collision exception counts as "in use" unless the provider is already linked to
            // this account.
            code == "ERROR_CREDENTIAL_ALREADY_IN_USE" ||
                (
                    error is FirebaseAuthUserCollisionException &&
                        code != "ERROR_PROVIDER_ALREADY_LINKED"
                ) ->
                Pair(
                    "PHONE_CREDENTIAL_IN_USE",
                    "Este número ya tiene otra cuenta Rodavia. Entra con esa cuenta o escríbenos por Soporte.",
                )

            code == "ERROR_QUOTA_EXCEEDED" ->
                Pair(
                    "SMS_QUOTA_EXCEEDED",
                    "Ahora no podemos enviar más códigos. Inténtalo más tarde o escríbenos por WhatsApp.",
                )

            code == "ERROR_INVALID_PHONE_NUMBER" ->
                Pair(
                    "INVALID_PHONE_NUMBER",
                    "Revisa el número. Debe tener 9 dígitos y empezar en 9.",
                )

            // The message text is checked as well, because reCAPTCHA failures may carry no
            // matching code.
            code == "ERROR_INVALID_RECAPTCHA_TOKEN" ||
                message?.contains("reCAPTCHA", ignoreCase = true) == true ->
                Pair(
                    "SMS_SECURITY_CHECK",
                    "Por seguridad no pudimos enviar el código ahora. Espera un minuto y toca «Reenviar código». Si sigue, escríbenos por WhatsApp.",
                )

            // Reached only when no specific code matched; a null error also ends here or in the
            // generic case.
            autoVerification ->
                Pair(
                    "AUTO_VERIFICATION_FAILED",
                    "No pudimos confirmar el código automáticamente. Escríbelo para continuar.",
                )

            else ->
                Pair(
                    "PHONE_VERIFICATION_FAILED",
                    "No pudimos verificar tu celular. Inténtalo otra vez.",
                )
        }
    }

    /**
     * Any failure in decoding, rotating, cropping or compressing yields null through runCatching.
     */
    private fun preparedProfilePhoto(uri: Uri): ByteArray? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass reads only the dimensions; each pass reopens the URI because a consumed
        // stream cannot be rewound.
        resolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
        // Zero or negative bounds mean the data could not be read as an image, so the result is
        // null rather than an error.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sampleSize = 1
        // Halves the decode until the long side is under twice 1600; a 4000 px side gives 4000/2 =
        // 2000 (keep going), then 4000/4 = 1000, so sampleSize stays 2 and the decode is 2000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1600) sampleSize *= 2
        val decoded = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return@runCatching null
        // Orientation is read from a separate stream; without this, camera photos stored sideways
        // would stay sideways.
        val orientation = resolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val oriented = if (rotation == 0f) decoded else {
            val matrix = Matrix().apply { postRotate(rotation) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        val square = faceCenteredSquare(oriented)
        val cropped = Bitmap.createBitmap(
            oriented,
            square.left,
            square.top,
            square.width(),
            square.height(),
        )
        // Only crops wider than 1080 are scaled, to exactly 1080 by 1080; smaller crops keep their
        // size.
        val compact = if (cropped.width > 1080) Bitmap.createScaledBitmap(cropped, 1080, 1080, true) else cropped
        ByteArrayOutputStream().use { output ->
            compact.compress(Bitmap.CompressFormat.JPEG, 88, output)
            output.toByteArray()
        }
    }.getOrNull()

}
