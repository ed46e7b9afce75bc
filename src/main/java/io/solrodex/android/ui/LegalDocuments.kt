/*
 * Shows one of three legal texts, picked by its exact title, as a selectable scrolling list of
 * paragraphs with tappable web and email links. The text is read from raw resources once per title
 * and context, then split on blank lines. Each paragraph is scanned with legalLinks to build
 * annotated text, and link taps go through the platform URI handler. A failed open is reported
 * through the notice callback instead of being thrown.
 */
package io.solrodex.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.solrodex.android.BuildConfig
import io.solrodex.android.R

/**
 * Matches either an https URL that runs until whitespace, an angle bracket, a quote or a
 * guillemet, or a simple email address whose last part has at least two letters.
 */
private val legalLinks =
  Regex("""https://[^\s<>\"«»]+|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

@Composable
fun LegalDocumentContent(title: String, notice: (String) -> Unit) {
  val context = LocalContext.current
  val uriHandler = LocalUriHandler.current
  // Any title other than the three handled ones throws. The source-code text gets its version
  // placeholders filled from BuildConfig. The licence text joins three files with a blank line, so
  // each file starts a new paragraph.
  val content = remember(title, context) {
    when (title) {
      "Конфиденциальность" -> context.readRawResource(R.raw.android_privacy_policy)
      "Исходный код" ->
        context.readRawResource(R.raw.android_source_code)
          .replace("{{version}}", BuildConfig.VERSION_NAME)
          .replace("{{build}}", BuildConfig.VERSION_CODE.toString())
      "Лицензии" ->
        listOf(
          context.readRawResource(R.raw.third_party_notices),
          context.readRawResource(R.raw.sing_box_notice),
          context.readRawResource(R.raw.gpl_v3)
        ).joinToString("\n\n")
      else -> error("Unknown legal document: $title")
    }
  }
  // A blank line, even one holding only spaces, ends a paragraph, and whitespace-only pieces are
  // dropped.
  val paragraphs = remember(content) { content.split(Regex("""\n\s*\n""")).filter(String::isNotBlank) }
  SelectionContainer {
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(22.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
      items(paragraphs) { paragraph ->
        val text = remember(paragraph, uriHandler, notice) {
          buildAnnotatedString {
            var cursor = 0
            legalLinks.findAll(paragraph).forEach { match ->
              // Trailing punctuation stays outside the link and is emitted as plain text later
              val value = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}')
              append(paragraph.substring(cursor, match.range.first))
              val url = if (value.startsWith("https://")) value else "mailto:$value"
              withLink(LinkAnnotation.Url(
                url,
                TextLinkStyles(SpanStyle(color = Accent, textDecoration = TextDecoration.Underline)),
                object : LinkInteractionListener {
                  override fun onClick(link: LinkAnnotation) {
                    // openUri can throw when no app handles the link, so the failure is caught and
                    // shown as a notice.
                    runCatching { uriHandler.openUri(url) }.onFailure {
                      notice("Не удалось открыть ссылку. Проверьте наличие браузера или почтового приложения.")
                    }
                  }
                }
              )) {
                append(value)
              }
              cursor = match.range.first + value.length
            }
            append(paragraph.substring(cursor))
          }
        }
        Text(text, fontSize = 17.sp, lineHeight = 24.sp)
      }
    }
  }
}

/**
 * Reads the whole raw resource as UTF-8 text and closes the stream when done.
 */
private fun Context.readRawResource(resource: Int): String =
  resources.openRawResource(resource).bufferedReader().use { it.readText() }
