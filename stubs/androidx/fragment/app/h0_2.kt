// Stand-in for the minified activity-result contract the plugin registers (androidx.fragment.app.h0_2): the photo picker.
package androidx.fragment.app

import androidx.activity.result.contract.ActivityResultContracts

class h0_2(val kind: Int) : ActivityResultContracts.PickVisualMedia()
