package ua.zalvovik.control_core.tasks

import org.json.JSONObject

/**
 * Requests the server to generate an authorized session id for the device.
 */
internal class GetSessionIdSocketTask(
	private val deviceId: String,
	private val code: String?
) : AbstractSocketTask<String>() {
	override fun onCreateRequest(): JSONObject = JSONObject().apply {
		put("action", "getdevsid")
		put("did", deviceId)
		put("code", code)
	}

	override fun onParseSuccessfulResult(result: JSONObject): String? =
		result.optJSONObject("data")?.optString("sid")

	override fun getChannelName(): String = "manage"
}
