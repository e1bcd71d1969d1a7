package nl.jalnevia.app.ui.chat

/** Default content type for lazy list items: always null. */
internal object NullContentType : (Any) -> Any? { override fun invoke(item: Any) = null }
