/*
 * Exception built on d_2; the second constructor does not pass kind on.
 */
package app.serialization

import i9.d_2

class SerialDescriptorException : d_2 {

    constructor(message: String) : super(message)

    constructor(message: String, kind: Int) : super(message)
}
