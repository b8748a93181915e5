/*
 * Adds a getStore accessor to the s_2 interface it extends.
 */
package app.owner;

import androidx.lifecycle.s_2;

public interface StoreOwner extends s_2 {
    Store getStore();
}
