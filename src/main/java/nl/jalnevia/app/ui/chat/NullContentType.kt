package nl.jalnevia.app.ui.chat

/** Default content type for lazy list items: always null. */
private object NullContentType : (Any) -> Any? { override fun invoke(item: Any) = null }
