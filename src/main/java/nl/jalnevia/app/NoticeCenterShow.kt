/*
 * Returns show bound to the given receiver, as a function taking a String.
 */
package nl.jalnevia.app

import nl.jalnevia.app.ui.common.NoticeCenter

internal fun noticeCenterShow(receiver: NoticeCenter): (String) -> Unit =
    receiver::show
