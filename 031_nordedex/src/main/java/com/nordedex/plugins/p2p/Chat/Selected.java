/*
 * Package-private enum naming four selection states, one meaning nothing selected.
 */
package com.nordedex.plugins.p2p.Chat;

enum Selected {
    NothingSelected,
    SaveDormant,
    SaveExtinct,
    DoNoSave
}
