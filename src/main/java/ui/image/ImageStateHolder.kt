/*
 * Holds one of several unrelated kinds of state, chosen by the constructor and recorded in tag: an
 * HTTP status line (7), a code/message object (5), a path of descriptors rendered as a JSON path
 * (4), a text-splitting helper (2), an ImageView tint helper (3), a map of lifecycle callbacks,
 * and two plain containers (0 and 6). The fields value, extra and state mean different things in
 * each role. Every method casts them to the types its own role expects, so a method called on a
 * holder of another role fails with a ClassCastException. For callbacks, onCreate2 must run before
 * state turns positive; after that, addLifecycleCallback posts new callbacks instead of only
 * storing them.
 */
package ui.image

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

import com.google.android.gms.common.api.internal.LifecycleCallback
import com.google.android.gms.internal.firebase_auth_api.l2_2
import com.google.android.gms.internal.firebase_auth_api.nf
import com.google.android.gms.internal.firebase_auth_api.p4_2
import com.google.android.gms.internal.firebase_auth_api.q6_2
import com.google.android.gms.internal.firebase_auth_api.q8_2
import com.google.android.gms.internal.firebase_auth_api.w8_2
import com.google.android.gms.internal.firebase_auth_api.yg

import java.net.ProtocolException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.regex.Matcher
import java.util.regex.Pattern

import widget.DrawableHelper
import widget.DrawableTinter
import widget.TintInfo

import org.json.JSONObject

import collection.ArrayMap
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import http.Protocol
import json.PathMarker
import res.Styleable
import styles.StyledAttributes
import support.Failures
import tasks.CallbackRunnable
import view.ViewSupport

class ImageStateHolder {
    /**
     * Main payload, whose type depends on tag: status message, Protocol, callback map, ImageView,
     * path node, descriptor array or attribute set.
     */
    @JvmField
    var value: Any? = null
    /**
     * Secondary payload read by toString and the role methods: extra map, reason phrase, settings,
     * TintInfo, bundle, path segments or index array.
     */
    @JvmField
    var extra: Any? = null
    // Selects which role this holder plays; set once by the constructor.
    @JvmField
    val tag: Int
    /**
     * Numeric slot: status code, callback lifecycle flag, last path depth or attribute count,
     * depending on tag.
     */
    @JvmField
    var state: Int = 0

    /**
     * Code/message role; toString renders it as JSON with an initially empty extra map.
     */
    constructor(status: Int, statusMessage: String) {
        this.tag = 5
        this.state = status
        this.value = statusMessage
        this.extra = HashMap<Any, Any>()
    }

    /**
     * Status-line role produced by parseStatusLine; message may be null, and toString then omits
     * the reason phrase.
     */
    constructor(protocol: Protocol, code: Int, message: String?) {
        this.tag = 7
        this.value = protocol
        this.state = code
        this.extra = message
    }

    // The Byte parameter only separates this constructor from the Int one.
    constructor(tag: Int, marker: Byte) {
        this.tag = tag
        // Tag 4 leaves value, extra and state unset; buildJsonPath later expects value to hold an
        // Array and extra an IntArray. Every other tag gets an empty synchronized map for
        // lifecycle callbacks, with state 0 meaning onCreate2 has not yet run.
        if (tag != 4) {
            this.value =
                Collections.synchronizedMap(ArrayMap<Any, Any>(0))
            this.state = 0
        }
    }

    /**
     * Built by createSeparatorMatcher; findAll later passes this holder and the text to the object
     * kept in extra.
     */
    constructor(settings: yg) {
        this.tag = 2
        this.state = Int.MAX_VALUE
        this.value = q6_2.m
        this.extra = settings
    }

    /**
     * extra starts null, so applyDrawableTint only prepares the drawable until a caller stores a
     * TintInfo in extra.
     */
    constructor(imageView: ImageView) {
        this.tag = 3
        this.state = 0
        this.value = imageView
    }

    constructor(
        pathSegments: PathSegments,
        node: PathNode
    ) {
        this.tag = 0
        this.state = 0
        this.extra = pathSegments
        this.value = node
    }

    /**
     * state keeps the count given, and value and extra start as an empty set and an empty list.
     */
    constructor(attributeCount: Int) {
        this.tag = 6
        this.state = attributeCount
        this.value = HashSet<Any>()
        this.extra = ArrayList<Any>()
    }

    override fun toString(): String {
        when (this.tag) {
            4 -> return buildJsonPath()
            // For example, state 404 and message "x" give {"code":404,"message":"x","extra":{}}.
            5 -> {
                val map = JSONObject()
                map.put("code", state)
                map.put("message", value as String?)
                map.put("extra", extra as HashMap<*, *>)
                return map.toString()
            }

            7 -> {
                val reasonPhrase = extra as String?
                val string = StringBuilder()
                // Any protocol other than HTTP_1_0 is written as HTTP/1.1, so Protocol.HTTP_1_1,
                // code 200 and "OK" give "HTTP/1.1 200 OK".
                string.append(if (value as Protocol == Protocol.HTTP_1_0) "HTTP/1.0" else "HTTP/1.1")
                string.append(' ')
                string.append(state)
                if (reasonPhrase != null) {
                    string.append(' ')
                    string.append(reasonPhrase)
                }
                return string.toString()
            }

            else -> return super.toString()
        }
    }

    /**
     * Walks depths 0 to state inclusive, pairing value[i] with extra[i]. Example: state 1, value
     * [objectDescriptor, listDescriptor], extra [0, 3], with element 0 of objectDescriptor named
     * "items", gives "$.items[3]".
     */
    fun buildJsonPath(): String {
        val result = StringBuilder("$")
        val tokenCount = state + 1
        for (i in 0..tokenCount - 1) {
            val currentValue: Any? = (value as Array<*>)[i]
            if (currentValue is SerialDescriptor) {
                if (currentValue.kind == StructureKind.LIST) {
                    val arrayIndex: Int = (extra as IntArray)[i]
                    // -1 marks a list depth whose index is not yet known, so that depth adds
                    // nothing.
                    if (arrayIndex != -1) {
                        result.append("[")
                        result.append(arrayIndex)
                        result.append("]")
                    }
                } else {
                    val fieldIndex: Int = (extra as IntArray)[i]
                    if (fieldIndex >= 0) {
                        result.append(".")
                        result.append(currentValue.getElementName(fieldIndex))
                    }
                }
            } else if (currentValue !== PathMarker.EMPTY) {
                result.append("['")
                result.append(currentValue)
                result.append("']")
            }
        }
        return result.toString()
    }

    /**
     * Drains the iterator returned by the object in extra into a read-only list, so callers cannot
     * change the result.
     */
    fun findAll(text: String): List<String> {
        val iterator = (extra as yg).n(this, text) as nf
        val arrayList: MutableList<String> = ArrayList<String>()
        while (iterator.hasNext()) {
            arrayList.add(iterator.next() as String)
        }
        return Collections.unmodifiableList(arrayList)
    }

    /**
     * Tints with the view's current drawableState, so it needs calling again after that state
     * changes.
     */
    fun applyDrawableTint() {
        val imageView = value as ImageView
        val drawable = imageView.drawable
        if (drawable != null) {
            DrawableHelper.prepare(drawable)
        }
        if (drawable != null) {
            val tint = extra as TintInfo?
            if (tint != null) {
                DrawableTinter.tintDrawable(drawable, tint, imageView.drawableState)
            }
        }
    }

    /**
     * Reads styleable index 1 as a drawable resource id, 2 as a color state list and 3 as an int
     * tint mode, then applies them to the ImageView in value.
     */
    fun loadImageTint(attrs: AttributeSet?, defStyleAttr: Int) {
        val img = value as ImageView
        val context: Context = img.context
        val styleable: IntArray = Styleable.IMAGE_VIEW
        val attributes = StyledAttributes.obtain(context, attrs, styleable, defStyleAttr)
        val typedArray = attributes.typedArray as TypedArray
        ViewSupport.saveAttributeData(img, img.context, styleable, attrs, attributes.typedArray as TypedArray, defStyleAttr, 0)
        try {
            var resourceId = img.drawable
            // A drawable already on the view wins over the resource attribute, and -1 means the
            // attribute is absent.
            if (resourceId == null) {
                val resourceId2 = typedArray.getResourceId(1, -1)
                if (resourceId2 != -1) {
                    resourceId = Failures.getDrawable(
                        img.context,
                        resourceId2
                    )
                    if (resourceId != null) {
                        img.setImageDrawable(resourceId)
                    }
                }
            }
            if (resourceId != null) {
                DrawableHelper.prepare(resourceId)
            }
            if (typedArray.hasValue(2)) {
                img.imageTintList = attributes.getColorStateList(2)
            }
            if (typedArray.hasValue(3)) {
                img.imageTintMode = DrawableHelper.parseTintMode(typedArray.getInt(3, -1), null)
            }
        } finally {
            attributes.recycle()
        }
    }

    /**
     * Tags must be unique; a duplicate throws IllegalArgumentException before the map is changed.
     */
    fun addLifecycleCallback(tag: String, callback: LifecycleCallback) {
        val mutableMap = value as MutableMap<String, Any>
        require(!mutableMap.containsKey(tag)) {
            "LifecycleCallback with tag ".plus(
                tag
            ).plus(" already added to this fragment.")
        }
        mutableMap.put(tag, callback)
        // A positive state means onCreate2 already ran, so a late callback is handed to a
        // CallbackRunnable posted on the main looper rather than waiting for an onCreate call that
        // has already passed.
        if (this.state > 0) {
            val mainLooper = Looper.getMainLooper()
            p4_2(mainLooper, 4).post(
                CallbackRunnable(
                    this,
                    callback,
                    tag,
                    2
                )
            )
        }
    }

    /**
     * Each callback gets the sub-bundle stored under its own tag, or null when bundle is null or
     * has no entry for that tag, which mirrors the layout written by onSaveInstanceState2.
     */
    fun onCreate2(bundle: Bundle?) {
        this.state = 1
        this.extra = bundle
        for ((key, value1) in this.value as Map<*, *>) {
            (value1 as LifecycleCallback).onCreate(bundle?.getBundle(
                key as String?
            ))
        }
    }

    /**
     * Each callback writes into its own fresh Bundle, which is nested in bundle under the
     * callback's tag; a null bundle saves nothing.
     */
    fun onSaveInstanceState2(bundle: Bundle?) {
        if (bundle != null) {
            for ((key, value1) in this.value as Map<*, *>) {
                val bundle1 = Bundle()
                (value1 as LifecycleCallback).onSaveInstanceState(
                    bundle1
                )
                bundle.putBundle(key as String, bundle1)
            }
        }
    }

    companion object {
        /**
         * Builds a tag 2 holder whose separators are a single dot or hyphen, so findAll on "a.b-c"
         * is meant to split at both characters.
         */
        @JvmStatic
        fun createSeparatorMatcher(): ImageStateHolder {
            val pattern = Pattern.compile("[.-]")
            val separator = q8_2(pattern)
            val matcher: Matcher = pattern.matcher("")
            // The check rejects any separator pattern that matches the empty string; "[.-]" needs
            // exactly one character, so the check passes.
            require(
                !matcher.matches()
            ) {
                w8_2.o(
                    "The pattern may not match the empty string: %s",
                    separator
                )
            }
            val splitter = l2_2(17, false)
            splitter.b = separator
            return ImageStateHolder(splitter)
        }

        /**
         * Accepts "HTTP/1.x CODE[ reason]" and the "ICY " form. "HTTP/1.1 200 OK" gives HTTP_1_1,
         * 200 and "OK". "ICY 200 OK" gives HTTP_1_0, with the code read from index 4. Any other
         * shape throws ProtocolException.
         */
        @JvmStatic
        @Throws(ProtocolException::class)
        fun parseStatusLine(statusLine: String): ImageStateHolder {
            var codeStart: Int
            val protocol: Protocol
            if (statusLine.startsWith("HTTP/1.")) {
                // Index 7 is the minor version digit and index 8 must be the space before the
                // code.
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: ".plus(statusLine))
                }
                when (statusLine[7] - '0') {
                    0 -> protocol = Protocol.HTTP_1_0
                    1 -> protocol = Protocol.HTTP_1_1
                    else -> throw ProtocolException("Unexpected status line: ".plus(statusLine))
                }
                codeStart = 9
            } else if (statusLine.startsWith("ICY ")) {
                protocol = Protocol.HTTP_1_0
                codeStart = 4
            } else {
                throw ProtocolException("Unexpected status line: ".plus(statusLine))
            }
            // The code must be exactly three characters that parse as an Int.
            if (statusLine.length < codeStart + 3) {
                throw ProtocolException("Unexpected status line: ".plus(statusLine))
            }
            val code: Int
            try {
                code = statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (e: NumberFormatException) {
                throw ProtocolException("Unexpected status line: ".plus(statusLine))
            }
            val message: String
            // "HTTP/1.1 404" ends right after the code and gets an empty message. Otherwise a
            // space must follow the code, and everything after that space becomes the message.
            if (statusLine.length > codeStart + 3) {
                if (statusLine[codeStart + 3] != ' ') {
                    throw ProtocolException("Unexpected status line: ".plus(statusLine))
                }
                message = statusLine.substring(codeStart + 4)
            } else {
                message = ""
            }
            return ImageStateHolder(protocol, code, message)
        }
    }
}
