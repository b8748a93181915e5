// Stand-in for AndroidX's ActivityResultContracts (the photo picker contract).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

class ActivityResultContracts private constructor() {
    /** Picks one image: the system photo picker from API 33, the document picker before. */
    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType

        object ImageOnly : VisualMediaType

        /**
         * Ignores the request's media type, unlike AndroidX, which sets the intent's type from it.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            if (Build.VERSION.SDK_INT >= 33) {
                Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
            } else {
                Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.let { it.data ?: it.clipData?.takeIf { c -> c.itemCount > 0 }?.getItemAt(0)?.uri }
    }
}
