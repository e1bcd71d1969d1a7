/*
 * Forwards a message string to NoticeCenter.show and returns whatever that call returns.
 */
package nl.jalnevia.app

import nl.jalnevia.app.ui.common.NoticeCenter

class ShowNoticeAction(private val noticeCenter: NoticeCenter) {
    operator fun invoke(message: String) = noticeCenter.show(message)
}
