/*
 * Enumerates the two server environments. Each entry exposes its raw value as the label and a
 * Context-based title function, which defaults to the value with its first letter capitalised.
 * Each entry also maps to its own analytics configuration.
 */
package app.network

import analytics.AnalyticsEnvironment
import analytics.LogLevel
import analytics.SdkEnvironment
import android.content.Context
import app.settings.OathAnalyticConfig
import app.delegates.ContextLabelSource
import app.delegates.LabelSource

/**
 * 服务器
 */
enum class Environment2(
	private val value: String,
	private val labelResolver: (Context) -> String = DefaultLabelFunction(value)
) : LabelSource, ContextLabelSource {

	Production(value = "production"),
	Staging(value = "staging");

	override val label: String get() = value
	/**
	 * Returns the resolver given at construction, which is DefaultLabelFunction unless an entry
	 * passes its own.
	 */
	override val titleFactory: (Context) -> String get() = labelResolver

	/**
	 * Production events go to the production analytics environment without SDK logs; staging
	 * events go to development with verbose logs.
	 */
	fun getTrackingConfig(): OathAnalyticConfig = when (this) {
		Production -> OathAnalyticConfig(AnalyticsEnvironment.PRODUCTION, SdkEnvironment.PRODUCTION, LogLevel.NONE)
		Staging -> OathAnalyticConfig(AnalyticsEnvironment.DEVELOPMENT, SdkEnvironment.DEVELOPMENT, LogLevel.VERBOSE)
	}

	/**
	 * 默认 Label 函数
	 */
	private class DefaultLabelFunction(private val value: String) : (Context) -> String {

		override fun invoke(context: Context): String {
			var label = value
			// 首字母大写
			if (label.length > 0) {
				// For example, "staging" becomes "Staging". The length check keeps an empty value
				// from failing on index 0.
				label = label[0].uppercaseChar() + label.substring(1)
			}
			return label
		}
	}
}
