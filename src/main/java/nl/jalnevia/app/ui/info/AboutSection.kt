package nl.jalnevia.app.ui.info

/**
 * One block of the About screen: the short label for the index row, the heading shown above the
 * block, and its body paragraphs.
 */
internal class AboutSection(val navLabel: String, val title: String, val body: List<String>)
