// Stand-in for AndroidX's PickVisualMediaRequest: what kind of media the photo picker offers.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
