/*
 * Sorts one line of prompt-bar text into a single ParsedPrompt variant. It runs one `when` over
 * the trimmed input, where the first branch that matches wins, so the order of branches sets
 * precedence among overlapping prefixes. Each branch strips its keyword and passes the remainder,
 * trimmed, as the variant's argument, sometimes split further into two fields. The
 * isPurePhoneNumber helper is consulted partway down the chain. Text that no branch claims becomes
 * a fuzzy app search.
 */
package org.velvador.launcher.agent

/**
 * Routes `:`-prefixed commands and routing keywords in the smart prompt bar.
 *
 * Pure stateless logic — no Android dependencies, no DB, no I/O. This decides
 * which command a string is and lifts its argument.
 */
object PromptParser {

    /** Recognize and parse a prompt string into a ParsedPrompt type. */
    fun parse(input: String): ParsedPrompt {
        // Trimming first means keyword-plus-space forms only match when text follows the keyword.
        // Whitespace-only input becomes "", which no branch matches, so it ends as
        // FuzzyAppSearch("").
        val trimmed = input.trim()
        // The first matching branch wins, so placement is precedence: "#last" sits above the bare
        // "#" branch, "!agy" above "!", ":rc-last" above ":rc", and ":set home" above ":set".
        // Otherwise the broader prefix would catch them first.
        return when {
            // Prefix forms need a space or colon after the keyword, so words such as "textbook" or
            // "smsapp" skip this branch and continue down the chain.
            trimmed.equals(":contacts", ignoreCase = true) ||
            trimmed.equals(":contact", ignoreCase = true) ||
            trimmed.equals(":phone", ignoreCase = true) ||
            trimmed.startsWith("sms ", ignoreCase = true) ||
            trimmed.startsWith(":sms ", ignoreCase = true) ||
            trimmed.startsWith("text ", ignoreCase = true) ||
            trimmed.startsWith(":text ", ignoreCase = true) ||
            trimmed.startsWith("sms:", ignoreCase = true) ||
            trimmed.startsWith(":sms:", ignoreCase = true) ||
            trimmed.equals("sms", ignoreCase = true) ||
            trimmed.equals(":sms", ignoreCase = true) ||
            trimmed.equals("text", ignoreCase = true) ||
            trimmed.equals(":text", ignoreCase = true) -> {
                // The three contact words give ShowContacts; every other form that reached this
                // branch is treated as an SMS.
                if (trimmed.equals(":contacts", ignoreCase = true) ||
                    trimmed.equals(":contact", ignoreCase = true) ||
                    trimmed.equals(":phone", ignoreCase = true)) {
                    ParsedPrompt.ShowContacts
                } else {
                    // The keyword and its optional leading colon are removed in one
                    // case-insensitive pass; spaces after it go with the trim.
                    val smsStr = trimmed
                        .replaceFirst(Regex("^:?(?:sms:|sms |text )", RegexOption.IGNORE_CASE), "")
                        .trim()
                    // The number is the first whitespace-separated token and the message is the
                    // rest with its inner spaces kept: "sms 555 hi there" gives "555" and "hi
                    // there". "sms:" leaves "", which splits into one empty token, so both fields
                    // are empty.
                    val parts = smsStr.split(Regex("\\s+"), limit = 2)
                    val number = parts.getOrNull(0) ?: ""
                    val message = parts.getOrNull(1) ?: ""
                    ParsedPrompt.SendSms(number, message, smsStr)
                }
            }
            // The prefix forms require a space, so "callisto" is not a call and falls through to
            // later branches.
            trimmed.startsWith("call ", ignoreCase = true) ||
            trimmed.equals("call", ignoreCase = true) ||
            trimmed.startsWith(":call ", ignoreCase = true) ||
            trimmed.equals(":call", ignoreCase = true) -> {
                // The keyword is removed without regard to case and the trim drops the space. The
                // bare "call" and ":call" forms only reach here as exact matches, which leaves an
                // empty query.
                val q = trimmed.replaceFirst(Regex("^:?call", RegexOption.IGNORE_CASE), "").trim()
                ParsedPrompt.CallContact(q)
            }
            trimmed.startsWith("dial ", ignoreCase = true) ||
            trimmed.equals("dial", ignoreCase = true) ||
            trimmed.startsWith(":dial ", ignoreCase = true) ||
            trimmed.equals(":dial", ignoreCase = true) -> {
                // "dial 555-0100" gives "555-0100" with its formatting kept; a bare "dial" gives
                // an empty number.
                val num = trimmed.replaceFirst(Regex("^:?dial", RegexOption.IGNORE_CASE), "").trim()
                ParsedPrompt.DialNumber(num)
            }
            // A colon never passes this check, so colon commands cannot be mistaken for numbers.
            // "+1 (555) 010" dials exactly as typed.
            isPurePhoneNumber(trimmed) -> ParsedPrompt.DialNumber(trimmed)
            trimmed.equals(":keytest", ignoreCase = true) ||
            trimmed.equals(":keys", ignoreCase = true) ||
            trimmed.equals(":testkeys", ignoreCase = true) -> ParsedPrompt.KeyTestCommand
            trimmed.equals(":home", ignoreCase = true) ||
            trimmed.equals(":set home", ignoreCase = true) ||
            trimmed.equals(":defaulthome", ignoreCase = true) -> ParsedPrompt.OpenHomeSettings
            trimmed.equals(":keyboard", ignoreCase = true) ||
            trimmed.equals(":set keyboard", ignoreCase = true) -> ParsedPrompt.OpenKeyboardSettings
            // Only the bare words show stats. ":ai" followed by text reaches the AiQuery branch
            // below, because trimming leaves no trailing space on the bare form.
            trimmed.equals(":ai", ignoreCase = true) ||
            trimmed.equals(":aistats", ignoreCase = true) ||
            trimmed.equals(":gemini", ignoreCase = true) ||
            trimmed.equals(":usage", ignoreCase = true) -> ParsedPrompt.ShowAiStats
            trimmed.equals(":chat", ignoreCase = true) ||
            trimmed.equals(":talk", ignoreCase = true) ||
            trimmed.equals(":convo", ignoreCase = true) -> ParsedPrompt.OpenAiConversation
            trimmed.equals(":close", ignoreCase = true) ||
            trimmed.equals(":exit", ignoreCase = true) ||
            trimmed.equals(":quit", ignoreCase = true) -> ParsedPrompt.CloseAiConversation
            trimmed.equals(":min", ignoreCase = true) ||
            trimmed.equals(":minimize", ignoreCase = true) -> ParsedPrompt.MinimizeAiConversation
            trimmed.equals(":clear", ignoreCase = true) ||
            trimmed.equals(":clr", ignoreCase = true) -> ParsedPrompt.ClearAiConversation
            // The prefix test ignores case and has a fixed length, so cutting by length also works
            // for ":AI hello", giving "hello".
            trimmed.startsWith(":ai ", ignoreCase = true) ->
                ParsedPrompt.AiQuery(trimmed.substring(":ai ".length).trim())
            trimmed.startsWith(":ask ", ignoreCase = true) ->
                ParsedPrompt.AiQuery(trimmed.substring(":ask ".length).trim())
            // The keyword stays in the message, unlike the other chat branches: "!agy fix build"
            // sends "!agy fix build", and a bare "!agy" sends itself. This branch must stay above
            // the "!" shell branch.
            trimmed.startsWith("!agy", ignoreCase = true) -> {
                val rawBody = trimmed.removePrefix("!agy").trim()
                val body = if (rawBody.isNotBlank()) "!agy $rawBody" else trimmed
                ParsedPrompt.RocketChatSend(body, "development")
            }
            // These history forms come before ":rc" and "#", either of which would otherwise take
            // them as messages to send.
            trimmed.startsWith(":rc-last", ignoreCase = true) ||
            trimmed.startsWith(":rc_last", ignoreCase = true) ||
            trimmed.equals("#last", ignoreCase = true) -> ParsedPrompt.RocketChatHistory("development")
            trimmed.startsWith(":rc", ignoreCase = true) || trimmed.startsWith(":rocketchat", ignoreCase = true) -> {
                // ":rocketchat" does not begin with ":rc", so this test picks which keyword to
                // strip. ":rc hello" and ":rocketchat hello" both send "hello".
                val msg = if (trimmed.startsWith(":rocketchat", ignoreCase = true)) {
                    trimmed.removePrefix(":rocketchat").trim()
                } else {
                    trimmed.removePrefix(":rc").trim()
                }
                ParsedPrompt.RocketChatSend(msg, "development")
            }
            // "#dev deploy done" sends "deploy done". Any other "#" text keeps everything after
            // the hash, so "#ops hi" sends "ops hi" to the same channel.
            trimmed.startsWith("#dev", ignoreCase = true) ->
                ParsedPrompt.RocketChatSend(trimmed.removePrefix("#dev").trim(), "development")
            trimmed.startsWith("#") ->
                ParsedPrompt.RocketChatSend(trimmed.removePrefix("#").trim(), "development")
            // A lone "?" gives an empty query.
            trimmed.startsWith("?") ->
                ParsedPrompt.AiQuery(trimmed.removePrefix("?").trim())
            // Three characters are skipped whatever their case, so "@AI hi" gives "hi".
            trimmed.startsWith("@ai", ignoreCase = true) ->
                ParsedPrompt.AiQuery(trimmed.substring("@ai".length).trim())
            trimmed.equals(":whatsup", ignoreCase = true) ||
            trimmed.startsWith(":whatsup ", ignoreCase = true) ||
            trimmed.equals(":whats_up", ignoreCase = true) ||
            trimmed.startsWith(":whats_up ", ignoreCase = true) ||
            trimmed.equals(":whats-up", ignoreCase = true) ||
            trimmed.startsWith(":whats-up ", ignoreCase = true) ||
            trimmed.equals(":whatup", ignoreCase = true) ||
            trimmed.startsWith(":whatup ", ignoreCase = true) ||
            trimmed.equals(":notifications", ignoreCase = true) ||
            trimmed.startsWith(":notifications ", ignoreCase = true) -> {
                // The regex drops the command word and any whitespace after it, so ":whatsup
                // slack" filters on "slack" and the bare forms give "".
                val filter = trimmed.replaceFirst(Regex("^:(whatsup|whats_up|whats-up|whatup|notifications)\\s*", RegexOption.IGNORE_CASE), "").trim()
                ParsedPrompt.WhatsUpCommand(filter)
            }
            // "> camera" launches "camera".
            trimmed.startsWith(">") ->
                ParsedPrompt.DirectAppLaunch(trimmed.removePrefix(">").trim())
            // These exact aliases, and the hub aliases below, sit above the ":theme" prefix
            // branch. Without that order, ":themes" would reach it and yield "s".
            trimmed.equals(":paletty", ignoreCase = true) ||
            trimmed.equals(":random", ignoreCase = true) ||
            trimmed.equals(":roll", ignoreCase = true) ||
            trimmed.equals(":themerandom", ignoreCase = true) ||
            trimmed.equals(":theme random", ignoreCase = true) ||
            trimmed.equals(":theme roll", ignoreCase = true) ||
            trimmed.equals(":themeroll", ignoreCase = true) -> ParsedPrompt.ThemeCommand("random")
            trimmed.equals(":40themes", ignoreCase = true) ||
            trimmed.equals(":100themes", ignoreCase = true) ||
            trimmed.equals(":themes100", ignoreCase = true) ||
            trimmed.equals(":hub", ignoreCase = true) ||
            trimmed.equals(":hubthemes", ignoreCase = true) ||
            trimmed.equals(":108themes", ignoreCase = true) ||
            trimmed.equals(":themes", ignoreCase = true) -> ParsedPrompt.ThemeCommand("hub")
            // ":theme dark" gives "dark"; a bare ":theme" gives "".
            trimmed.startsWith(":theme", ignoreCase = true) ->
                ParsedPrompt.ThemeCommand(trimmed.removePrefix(":theme").trim())
            // The ":wall" test alone already covers ":wallpaper". In the strip chain, ":wallpaper"
            // is removed before ":wall"; otherwise ":wallpaper fit" would leave "paper fit". Each
            // keyword is stripped in its all-lowercase or all-uppercase spelling.
            trimmed.startsWith(":wall", ignoreCase = true) ||
            trimmed.startsWith(":wallpaper", ignoreCase = true) ||
            trimmed.startsWith(":scale", ignoreCase = true) ->
                ParsedPrompt.WallpaperScaleCommand(
                    trimmed.removePrefix(":wallpaper").removePrefix(":WALLPAPER")
                        .removePrefix(":wall").removePrefix(":WALL")
                        .removePrefix(":scale").removePrefix(":SCALE").trim()
                )
            trimmed.startsWith(":clock", ignoreCase = true) ||
            trimmed.startsWith(":time", ignoreCase = true) -> {
                val clockArg = trimmed.removePrefix(":clock").removePrefix(":CLOCK")
                    .removePrefix(":time").removePrefix(":TIME").trim()
                // Clock arguments that begin with a widget word are rerouted. ":clock widget
                // small" gives WidgetCommand("small"), while ":time 24h" gives
                // ClockCommand("24h").
                if (clockArg.startsWith("widget", ignoreCase = true) ||
                    clockArg.startsWith("subwidget", ignoreCase = true)) {
                    ParsedPrompt.WidgetCommand(
                        clockArg.removePrefix("subwidget").removePrefix("SUBWIDGET")
                            .removePrefix("widget").removePrefix("WIDGET").trim()
                    )
                } else {
                    ParsedPrompt.ClockCommand(clockArg)
                }
            }
            // ":subwidget" is stripped before ":widget", so ":subwidget big" leaves "big".
            trimmed.startsWith(":widget", ignoreCase = true) ||
            trimmed.startsWith(":subwidget", ignoreCase = true) ->
                ParsedPrompt.WidgetCommand(
                    trimmed.removePrefix(":subwidget").removePrefix(":SUBWIDGET")
                        .removePrefix(":widget").removePrefix(":WIDGET").trim()
                )
            trimmed.startsWith(":weather", ignoreCase = true) ||
            trimmed.startsWith(":wttr", ignoreCase = true) ||
            trimmed.startsWith(":forecast", ignoreCase = true) -> {
                val appId = trimmed.removePrefix(":weather").removePrefix(":WEATHER")
                    .removePrefix(":wttr").removePrefix(":WTTR")
                    .removePrefix(":forecast").removePrefix(":FORECAST").trim()
                // A bare ":forecast" becomes "forecast", which keeps it distinct from a bare
                // ":weather" that gives "". ":forecast tokyo" passes just "tokyo".
                val hasForecast = trimmed.startsWith(":forecast", ignoreCase = true)
                ParsedPrompt.WeatherCommand(if (hasForecast && appId.isBlank()) "forecast" else appId)
            }
            trimmed.startsWith(":surf", ignoreCase = true) ||
            trimmed.startsWith(":waves", ignoreCase = true) ->
                ParsedPrompt.SurfCommand(
                    trimmed.removePrefix(":surf").removePrefix(":SURF")
                        .removePrefix(":waves").removePrefix(":WAVES").trim()
                )
            trimmed.startsWith(":ws", ignoreCase = true) ||
            trimmed.startsWith(":workspace", ignoreCase = true) -> {
                // ":workspace" does not start with ":ws", so this test picks which keyword to
                // strip.
                val parsed = if (trimmed.startsWith(":workspace", ignoreCase = true)) {
                    trimmed.removePrefix(":workspace").removePrefix(":WORKSPACE").trim()
                } else {
                    trimmed.removePrefix(":ws").removePrefix(":WS").trim()
                }
                // ":ws move 3 left" gives subCommand "move" and arg "3 left"; a bare ":ws" gives an
                // empty subCommand and empty arg.
                val parts = parsed.split(Regex("\\s+"), limit = 2)
                ParsedPrompt.WorkspaceCommand(
                    subCommand = parts.getOrNull(0) ?: "",
                    arg = parts.getOrNull(1) ?: ""
                )
            }
            // ":bar hide" gives "hide", as does ":statusbar hide".
            trimmed.startsWith(":statusbar", ignoreCase = true) ||
            trimmed.startsWith(":bar", ignoreCase = true) ->
                ParsedPrompt.StatusBarCommand(
                    trimmed.removePrefix(":statusbar").removePrefix(":STATUSBAR")
                        .removePrefix(":bar").removePrefix(":BAR").trim()
                )
            trimmed.startsWith(":notch", ignoreCase = true) ||
            trimmed.startsWith(":cutout", ignoreCase = true) ->
                ParsedPrompt.NotchCommand(
                    trimmed.removePrefix(":notch").removePrefix(":NOTCH")
                        .removePrefix(":cutout").removePrefix(":CUTOUT").trim()
                )
            trimmed.startsWith(":carousel", ignoreCase = true) ||
            trimmed.startsWith(":rolodex", ignoreCase = true) ->
                ParsedPrompt.CarouselCommand(
                    trimmed.removePrefix(":carousel").removePrefix(":CAROUSEL")
                        .removePrefix(":rolodex").removePrefix(":ROLODEX").trim()
                )
            // ":about" becomes setting "about" with an empty value.
            trimmed.equals(":about", ignoreCase = true) ->
                ParsedPrompt.SettingCommand("about", "")
            trimmed.startsWith(":set", ignoreCase = true) -> {
                val settingStr = trimmed.removePrefix(":set").trim()
                // The split is on a single space with a limit of 2: ":set volume 5 high" gives key
                // "volume" and value "5 high". A bare ":set" splits "" into [""], so parts[0]
                // always exists and both key and value are "".
                val parts = settingStr.split(" ", limit = 2)
                if (parts.size == 2) ParsedPrompt.SettingCommand(parts[0], parts[1])
                else ParsedPrompt.SettingCommand(parts[0], "")
            }
            // Runs after the "!agy" branch, so any other "!" text becomes a shell command: "!ls
            // -la" gives "ls -la".
            trimmed.startsWith("!") ->
                ParsedPrompt.ShellCommand(trimmed.removePrefix("!").trim())
            else -> ParsedPrompt.FuzzyAppSearch(trimmed)
        }
    }

    /** At least three digits, and nothing but digits and `+-() `. */
    private fun isPurePhoneNumber(s: String): Boolean {
        // Char.isDigit accepts any Unicode digit. "12" fails the length test below, while "911"
        // passes.
        val digits = s.filter { it.isDigit() }
        if (digits.length < 3) return false
        val allowedChars = "+-() "
        // Every character must be a digit or one of the allowed symbols: "555 abc" fails, while
        // "(555) 010-0100" passes.
        return s.all { it.isDigit() || it in allowedChars }
    }
}
