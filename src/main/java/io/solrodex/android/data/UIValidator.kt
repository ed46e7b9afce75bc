/*
 * Decodes a JSON subscription UI document into a SubscriptionUIDocument, and rejects anything
 * outside a fixed contract through ContractJson.fail. decode walks the blocks and then the pages.
 * block parses items and buttons, button parses actions, and every id passes through id. The
 * instance keeps one shared set of declared ids and two lists of references gathered while
 * parsing, which decode resolves only once all blocks and pages exist. That state is never
 * cleared, so each instance suits a single decode call.
 */
package io.solrodex.android.data

import java.net.URI
import org.json.JSONObject

internal class UIValidator {
    /**
     * One namespace for every declared block, item, button and page id, so a repeat anywhere fails
     * the document.
     */
    private val ids = HashSet<String>()
    /**
     * Targets of openBlock actions, which decode checks against actionSheet blocks.
     */
    private val blockReferences = ArrayList<String>()
    /**
     * detailsPageId values from list items, which decode checks against the parsed page ids.
     */
    private val pageReferences = ArrayList<String>()

    fun decode(text: String): SubscriptionUIDocument {
        val root = StrictJson.objectValue(text, SubscriptionUIDocument.MAX_BYTES)
        ContractJson.fields(root, setOf("schemaVersion", "blocks", "pages"))
        // Only schema version 1 is accepted; any other integer fails.
        if (ContractJson.integer(root, "schemaVersion") != 1L) ContractJson.fail()
        val blocks = ContractJson.array(root, "blocks").map { block(it) }
        val pages = ContractJson.array(root, "pages").map { page(it) }
        // References are resolved only after both arrays are parsed, so an item may point at a
        // page, or an action at a block, that appears later. An openBlock target that names a card
        // fails even though that id exists.
        if (!blockReferences.all { reference -> blocks.any { it.id == reference && it.type == "actionSheet" } } ||
            !pageReferences.all { reference -> pages.any { it.id == reference } }
        ) ContractJson.fail()
        // The raw input text is kept alongside the parsed blocks and pages.
        return SubscriptionUIDocument(1, blocks, pages, text)
    }

    private fun block(node: JSONObject): SubscriptionUIBlock {
        val type = ContractJson.text(node, "type")
        // Every type requires id and type. The when below adds type-specific required and optional
        // keys before fields checks the node.
        val requiredFields = mutableSetOf("id", "type")
        val optionalFields = mutableSetOf("visible", "title", "subtitle", "text")
        when (type) {
            "card", "actionSheet" -> requiredFields += setOf("title", "buttons")
            "valueRow" -> requiredFields += setOf("title", "buttons")
            "progress" -> {
                requiredFields += setOf("value", "maximum", "unit")
                optionalFields += setOf("period", "resetAt")
            }

            "selectionList", "menu" -> requiredFields += "items"
            else -> ContractJson.fail()
        }
        ContractJson.fields(node, requiredFields, optionalFields)
        val blockId = id(node)
        // Ids listed in blockTypes are pinned to one type: a block with id block03 must be an
        // actionSheet, otherwise the document fails.
        blockTypes[blockId]?.let { if (it != type) ContractJson.fail() }
        val title = ContractJson.optional(node, "title")
        val subtitle = ContractJson.optional(node, "subtitle")
        val body = ContractJson.optional(node, "text", minLength = 0)
        val buttons = if (node.has("buttons")) ContractJson.array(node, "buttons").map { button(it) }
        else emptyList()
        // Menu items are parsed as buttons and copied into items, keeping only id, title,
        // visibility and action. selectionList items instead carry state, text and their own
        // buttons.
        val items = if (!node.has("items")) emptyList() else ContractJson.array(node, "items").map { item ->
            if (type == "menu") {
                val button = button(item)
                SubscriptionUIItem(
                    id = button.id,
                    title = button.title,
                    visible = button.visible,
                    action = button.action,
                )
            } else {
                ContractJson.fields(item, setOf("id", "title", "text", "state", "buttons"), setOf("visible", "stateText", "detailsPageId"))
                val state = ContractJson.text(item, "state")
                if (state !in setOf("available", "restricted", "unavailable")) ContractJson.fail()
                // A detailsPageId that is present but JSON null is treated as absent.
                val detail = if (item.has("detailsPageId") && !item.isNull("detailsPageId")) {
                    // Recorded as a reference rather than a new id, so it can equal a page's id
                    // without counting as a duplicate.
                    id(item, "detailsPageId", allowReference = true).also(pageReferences::add)
                } else {
                    null
                }
                SubscriptionUIItem(
                    id = id(item),
                    title = ContractJson.text(item, "title"),
                    visible = ContractJson.visible(item),
                    text = ContractJson.text(item, "text", 0),
                    state = state,
                    stateText = ContractJson.optional(item, "stateText", true),
                    detailsPageId = detail,
                    buttons = ContractJson.array(item, "buttons").map { button(it) },
                )
            }
        }
        // period and resetAt are read for every type, but they are validated below only for
        // progress blocks.
        val period = ContractJson.optional(node, "period")
        val resetAt = ContractJson.optional(node, "resetAt", true)
        var value: Long? = null
        var maximum: Long? = null
        var unit: String? = null
        if (type == "progress") {
            value = ContractJson.integer(node, "value")
            maximum = ContractJson.integer(node, "maximum")
            unit = ContractJson.text(node, "unit")
            val metricPeriods = setOf("day","week","month","total")
            // Example: value 5, maximum 10 and unit count pass. A maximum of 0, a value of 11
            // against a maximum of 10, an unknown unit or period, or a resetAt that validDate
            // rejects each fail.
            if (maximum == 0L || value > maximum || unit !in setOf("bytes", "count", "percent") || (period != null && period !in metricPeriods) || (resetAt != null && !SubscriptionUIDocument.validDate(resetAt))) ContractJson.fail()
        }
        return SubscriptionUIBlock(
            id = blockId,
            type = type,
            visible = ContractJson.visible(node),
            title = title,
            subtitle = subtitle,
            text = body,
            buttons = buttons,
            items = items,
            value = value,
            maximum = maximum,
            unit = unit,
            period = period,
            resetAt = resetAt,
        )
    }

    private fun button(node: JSONObject): SubscriptionUIButton {
        ContractJson.fields(node, setOf("id", "title", "action"), setOf("visible"))
        val buttonId = id(node)
        val title = ContractJson.text(node, "title")
        val visible = ContractJson.visible(node)
        // A missing action, or one that is not a JSON object, fails the button.
        val actionNode = node.opt("action") as? JSONObject ?: ContractJson.fail()
        return SubscriptionUIButton(
            id = buttonId,
            title = title,
            visible = visible,
            action = action(actionNode),
        )
    }

    private fun action(node: JSONObject): SubscriptionUIAction {
        val type = ContractJson.text(node, "type")
        return when (type) {
            "openScreen", "openBlock" -> {
                ContractJson.fields(node, setOf("type", "targetId"))
                val targetId = id(node, "targetId", allowReference = true)
                // openScreen targets are only format-checked and never resolved; only openBlock
                // targets go into blockReferences.
                if (type == "openBlock") blockReferences += targetId
                SubscriptionUIAction(type, targetId = targetId)
            }
            "openExternalUrl" -> {
                ContractJson.fields(node, setOf("type", "url"))
                val raw = ContractJson.text(node, "url", maxLength = 2048)
                // Reject whitespace, control and format characters and backslashes anywhere in the URL.
                if (raw.codePoints().anyMatch { Character.isWhitespace(it) || Character.isSpaceChar(it) || Character.isISOControl(it) || Character.getType(it).toByte() == Character.FORMAT || it == 92 }) ContractJson.fail()
                // Any URI parse failure becomes a contract failure.
                val uri = try { URI(raw) } catch (e: Exception) { ContractJson.fail() }
                if (!uri.scheme.equals("https", true) || uri.host.isNullOrEmpty() || uri.userInfo != null ||
                    uri.port !in -1..65535 || uri.port == 0) ContractJson.fail()
                SubscriptionUIAction(type, url = raw)
            }
            else -> ContractJson.fail()
        }
    }

    private fun page(node: JSONObject): SubscriptionUIPage {
        ContractJson.fields(node, setOf("id", "title", "text"))
        // Page text gets explicit length bounds of 0 and 32768, unlike the other text reads here.
        return SubscriptionUIPage(id(node), ContractJson.text(node, "title"), ContractJson.text(node, "text", 0, 32768))
    }

    // References point at ids declared elsewhere, so they are not registered as new ids.
    private fun id(node: JSONObject, key: String = "id", allowReference: Boolean = false): String {
        val value = ContractJson.text(node, key, maxLength = 64)
        // An id is a letter followed by up to 63 letters, digits, underscores or hyphens: a-1
        // passes, while 1a and a.b fail.
        if (!value.matches(Regex("[A-Za-z][A-Za-z0-9_-]{0,63}"))) ContractJson.fail()
        // ids.add returns false for a repeat, so the second declaration of any id fails.
        if (!allowReference && !ids.add(value)) ContractJson.fail()
        return value
    }

    /**
     * Fixed ids, each mapped to the only block type it may have; ids not listed here accept any
     * valid type.
     */
    private val blockTypes = mapOf(
        "block01" to "card","block02" to "valueRow","block03" to "actionSheet",
        "block04" to "selectionList","block05" to "menu","block06" to "progress")
}
