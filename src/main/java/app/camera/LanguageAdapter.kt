/*
 * Shows a list of app languages as rows with a flag, a name and a status icon, and lets the user
 * pick one. The companion object holds the full language table and the shared default and current
 * language, which initLanguages fills in from the supported codes, the device locales and the
 * stored "languageCode" setting. Because the adapter reads the selected and enabled flags when it
 * is built, initLanguages has to run first. Tapping a row either opens a purchase popup for a
 * locked language or stores the choice, updates currentLanguage and closes the hosting
 * LanguageActivity.
 */
package app.camera

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIdTable
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.settings.LanguageActivity
import com.tortetor.utils.TorteTor
import java.util.ArrayList
import java.util.Comparator
import java.util.Locale

/**
 * The adapter's rows are fixed once it is built. Changes to the language flags afterwards show up
 * only in a new adapter.
 */
class LanguageAdapter(
    private val context: Context
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Holds only the entries flagged selected, in display order. notifyDataSetChanged redraws the
     * rows but does not sort them again.
     */
    private val visibleLanguages: Array<LanguageEntry>

    /**
     * Keeps the entries that loadLanguageSelection marked as selected and sorts them with
     * compareLanguages. The current language comes first, then the enabled ones.
     */
    init {
        val list = ArrayList<LanguageEntry>()
        for (language in languages) {
            if (language.selected) {
                list.add(language)
            }
        }
        list.sortWith(Comparator { first, second -> compareLanguages(first, second) })
        visibleLanguages = list.toTypedArray()
    }

    override fun getCount(): Int = visibleLanguages.size

    override fun getItem(position: Int): Any = 0

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflater.inflate(LayoutIds.language_list_item, null)
        val nameView = view.findViewById<TextView>(ResourceIdTable.language_name)
        val flagView = view.findViewById<ImageView>(ResourceIdTable.language_flag)
        val statusView = view.findViewById<ImageView>(ResourceIdTable.language_status)
        val subtitleView = view.findViewById<TextView>(ResourceIdTable.language_subtitle)
        val language = visibleLanguages[position]

        nameView.text = language.name
        subtitleView.visibility = View.GONE
        flagView.setImageDrawable(ContextCompat.getDrawable(context, language.index))

        // A row with code "00" stands for following the default language. It takes the default's
        // flag, and the default's name goes in the subtitle, so it reads like "English" with the
        // default's name under it. loadLanguageSelection also maps a stored "00" to
        // defaultLanguage.
        if (language.code == "00") {
            flagView.setImageDrawable(ContextCompat.getDrawable(context, defaultLanguage.index))
            subtitleView.text = defaultLanguage.name
            subtitleView.visibility = View.VISIBLE
        }

        // The order of the checks decides the icon. The current language always gets a checkmark.
        // Otherwise, when subscribed, no row shows a lock. When not subscribed, disabled rows get
        // a lock and enabled rows show nothing.
        val iconRes = if (currentLanguage.code == language.code) {
            statusView.visibility = View.VISIBLE
            DrawableIds.ic_checkmark
        } else if (TorteTor.isSubscribed()) {
            statusView.visibility = View.GONE
            null
        } else if (!language.enabled) {
            statusView.visibility = View.VISIBLE
            DrawableIds.ic_lock
        } else {
            statusView.visibility = View.GONE
            null
        }

        // iconRes stays null on the branches that hide the status view, so no drawable is set for
        // them.
        if (iconRes != null) {
            statusView.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
        }

        view.setOnClickListener {
            // Checks the same condition that draws the lock icon, so a locked row opens the
            // purchase popup instead of changing the language.
            if (!TorteTor.isSubscribed() && !visibleLanguages[position].enabled) {
                val intent = Intent(context, PurchasePopupActivity::class.java)
                intent.putExtra("title", TorteTor.getLocalizedString(context, "DictionaryLanguageErrorTitle"))
                intent.putExtra("description", TorteTor.getLocalizedString(context, "DictionaryLanguageErrorDescription"))
                intent.putExtra("isDark", true)
                context.startActivity(intent)
                return@setOnClickListener
            }
            // The code is saved globally before currentLanguage changes. This is the value
            // loadLanguageSelection reads back as configuredCode on the next start.
            TorteTor.setStringGlobal("languageCode", visibleLanguages[position].code)
            currentLanguage = visibleLanguages[position]
            notifyDataSetChanged()
            // The cast works only when the adapter was built with a LanguageActivity context. With
            // any other context, the ClassCastException is caught and the screen stays open.
            try {
                (context as LanguageActivity).finish()
            } catch (_: Exception) {
            }
        }

        return view
    }

    override fun getViewTypeCount(): Int = 1

    /**
     * Holds the state that all adapters share. Names are localized through the application context
     * when the companion is first loaded, so they follow the language active at that moment.
     */
    companion object {
        @JvmField
        val languages: Array<LanguageEntry> = arrayOf(
            LanguageEntry("en", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "English"), DrawableIds.flag_english, Locale("en", "US")),
            LanguageEntry("en_UK", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "English (UK)"), DrawableIds.flag_english, Locale("en", "GB")),
            LanguageEntry("en_AU", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "English (AU/NZD)"), DrawableIds.flag_english_au, Locale("en", "AU")),
            LanguageEntry("en_US", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "English (US)"), DrawableIds.flag_english_us, Locale("en", "US")),
            LanguageEntry("fr", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "French"), DrawableIds.flag_french, Locale.FRENCH),
            LanguageEntry("de", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "German"), DrawableIds.flag_german, Locale.GERMAN),
            LanguageEntry("es", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Spanish"), DrawableIds.flag_spanish, Locale("es", "MX")),
            LanguageEntry("ja", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Japanese"), DrawableIds.flag_japanese, Locale.JAPANESE),
            LanguageEntry("it", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Italian"), DrawableIds.flag_italian, Locale.ITALIAN),
            LanguageEntry("zh", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Chinese"), DrawableIds.flag_chinese, Locale.CHINESE),
            LanguageEntry("zh-tw", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "ChineseTraditional"), DrawableIds.flag_chinese, Locale.CHINESE),
            LanguageEntry("zh-cn", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "ChineseSimplified"), DrawableIds.flag_chinese, Locale.CHINESE),
            LanguageEntry("nl", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Dutch"), DrawableIds.flag_dutch, Locale("nl", "NL")),
            LanguageEntry("pt", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Portuguese"), DrawableIds.flag_portuguese, Locale("pt", "PT")),
            LanguageEntry("ru", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Russian"), DrawableIds.flag_russian, Locale("ru", "RU")),
            LanguageEntry("ko", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Korean"), DrawableIds.flag_korean, Locale.KOREAN),
            LanguageEntry("sv", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Swedish"), DrawableIds.flag_swedish, Locale("sv", "SE")),
            LanguageEntry("nb", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Norweigian"), DrawableIds.flag_norwegian, Locale("nb", "NO")),
            LanguageEntry("ar", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Arabic"), DrawableIds.flag_arabic, Locale("ar", "EG")),
            LanguageEntry("pl", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Polish"), DrawableIds.flag_polish, Locale("pl", "PL")),
            LanguageEntry("da", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Danish"), DrawableIds.flag_danish, Locale("da", "DK")),
            LanguageEntry("tr", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Turkish"), DrawableIds.flag_turkish, Locale("tr", "TR")),
            LanguageEntry("he", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Hebrew"), DrawableIds.flag_hebrew, Locale("he", "IL")),
            LanguageEntry("hi", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Hindi"), DrawableIds.flag_hindi, Locale("hi", "IN")),
            LanguageEntry("id", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Indonesian"), DrawableIds.flag_indonesian, Locale("id", "ID")),
            LanguageEntry("vi", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Vietnamese"), DrawableIds.flag_vietnamese, Locale("vi", "VN")),
            LanguageEntry("ms", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Malaysian"), DrawableIds.flag_malaysian, Locale("ms", "MY")),
            LanguageEntry("cs", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Czech"), DrawableIds.flag_czech, Locale("cs", "CZ")),
            LanguageEntry("tl", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Tagalog"), DrawableIds.flag_tagalog, Locale("tl", "PH")),
            LanguageEntry("fi", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Finnish"), DrawableIds.flag_finnish, Locale("fi", "FI")),
            LanguageEntry("hr", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Croatian"), DrawableIds.flag_croatian, Locale("hr", "HR")),
            LanguageEntry("el", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Greek"), DrawableIds.flag_greek, Locale("el", "GR")),
            LanguageEntry("th", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Thai"), DrawableIds.flag_thai, Locale("th", "TH")),
            LanguageEntry("ro", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Romanian"), DrawableIds.flag_romanian, Locale("ro", "RO")),
            LanguageEntry("hu", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Hungarian"), DrawableIds.flag_hungarian, Locale("hu", "HU")),
            LanguageEntry("fa", TorteTor.getLocalizedString(TorteTor.getAppInstance().applicationContext, "Persian"), DrawableIds.flag_persian, Locale("fa", "IR"))
        )

        /**
         * Until loadLanguageSelection runs, this is the first table entry. Afterwards it is the
         * first entry matching a device locale, or failing that the first selected entry.
         */
        @JvmField
        var defaultLanguage: LanguageEntry = languages[0]
        @JvmField
        var currentLanguage: LanguageEntry = defaultLanguage
        /**
         * Read once from the system configuration when the companion loads. Later changes to the
         * device locales are not seen by loadLanguageSelection.
         */
        private var deviceLocales: LocaleList = Resources.getSystem().configuration.locales

        @JvmStatic
        fun getDeviceLocales(): LocaleList = deviceLocales

        @JvmStatic
        fun getLanguageLabel(context: Context): String {
            return getLanguageCodeLabel(context)
        }

        /**
         * Must be called before any LanguageAdapter is built, because the adapter's init filters
         * on the selected flag that this sets.
         */
        @JvmStatic
        fun initLanguages() {
            loadLanguageSelection()
        }

        // Current language first, then languages enabled for the device, then by name
        private fun compareLanguages(first: LanguageEntry, second: LanguageEntry): Int {
            // Whichever side is the current language sorts first. Codes in the table are distinct,
            // so at most one side can match.
            if (currentLanguage.code == first.code) {
                return -1
            }
            if (currentLanguage.code == second.code) {
                return 1
            }
            // When neither side is current, an enabled language sorts before a disabled one.
            // Example: with "fr" current, fr comes first, enabled de comes next, then disabled es.
            // Entries with equal flags fall back to comparing names.
            if (first.enabled && !second.enabled) {
                return -1
            }
            if (second.enabled && !first.enabled) {
                return 1
            }
            return first.name.compareTo(second.name)
        }

        private fun loadLanguageSelection() {
            try {
                val supportedLanguageCodes = TorteTor.getSupportedLanguages()
                // Marks an entry selected when a supported code matches it, ignoring case, so
                // "EN_uk" selects "en_UK". Entries with no match keep their existing flag.
                for (index in languages.indices) {
                    for (supportedLanguage in supportedLanguageCodes) {
                        if (languages[index].code.lowercase(Locale.ROOT) == supportedLanguage.lowercase(Locale.ROOT)) {
                            languages[index].selected = true
                            break
                        }
                    }
                }

                var foundDefaultLanguage = false
                var currentCount = 0
                var lastLang = ""
                // Walks the device locales in order and enables every selected entry whose code
                // starts with the locale's primary language. For example, "en" enables en, en_UK,
                // en_AU and en_US, and "zh" enables zh, zh-tw and zh-cn.
                for (index in 0 until getDeviceLocales().size()) {
                    // The language tag has the current codes (he, id), where language may give
                    // the legacy ones (iw, in).
                    val deviceLang = getDeviceLocales()[index].toLanguageTag().substringBefore('-').lowercase(Locale.ROOT)
                    Log.v("Languages", "Language detected on device: $deviceLang")
                    for (language in languages) {
                        if (!language.selected) {
                            continue
                        }

                        if (language.code.startsWith(deviceLang) || deviceLang == language.code) {
                            // Without a subscription only the first two device languages are enabled
                            if (!TorteTor.isSubscribed() && currentCount >= 2 && deviceLang != lastLang) {
                                // This break leaves only the loop over languages. The next device
                                // locale is still checked, and it breaks again unless it repeats
                                // the last language.
                                break
                            }

                            language.enabled = true
                            if (deviceLang != lastLang) {
                                currentCount++
                            }
                            // The first match across all locales becomes the default. For en-US
                            // that is the first selected "en…" entry in table order.
                            if (!foundDefaultLanguage) {
                                defaultLanguage = language
                                foundDefaultLanguage = true
                            }
                            lastLang = deviceLang
                        }
                    }
                }

                // Falls back to the first selected entry when no device locale matched. If nothing
                // is selected, the earlier defaultLanguage stays.
                if (!foundDefaultLanguage) {
                    for (language in languages) {
                        if (language.selected) {
                            defaultLanguage = language
                            break
                        }
                    }
                }

                Log.v("Languages", "Default language is: " + defaultLanguage.code)
                // The stored code falls back to the default's own code, so on a fresh install the
                // current language is the default.
                val configuredCode = TorteTor.getStringGlobal("languageCode", defaultLanguage.code)
                Log.v("Languages", "Current language code is: $configuredCode")

                if (configuredCode == "00") {
                    currentLanguage = defaultLanguage
                } else {
                    // The loop does not break, so with duplicate codes the last match wins. An
                    // unknown code leaves currentLanguage as it was.
                    for (language in languages) {
                        if (language.code == configuredCode) {
                            currentLanguage = language
                        }
                    }
                }

                Log.v("Languages", "Current language is: " + currentLanguage.code)
            } catch (exception: Exception) {
                // A failure part way through is reported rather than thrown, and any flags or
                // defaults already set stay in place.
                TorteTor.sendErrorReport(TorteTor.getAppInstance().applicationContext, exception, "Exception while initialising languages!")
            }
        }

        /**
         * Reads the localized "LanguageCode" string for the given context. getLanguageLabel
         * returns this same value.
         */
        fun getLanguageCodeLabel(context: Context): String {
            return TorteTor.getLocalizedString(context, "LanguageCode")
        }
    }
}
