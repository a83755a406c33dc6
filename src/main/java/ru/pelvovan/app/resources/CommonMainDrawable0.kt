/*
 * Registers 48 XML drawables with the Compose resources library so they can be read as
 * Res.drawable.<name> or looked up by name. Each entry passes through four pieces: a lazy property
 * in CommonMainDrawable0, an extension getter on Res.drawable that reads it, a private init
 * function that builds the DrawableResource from the shared MD path prefix, and a line in
 * _collectCommonMainDrawable0Resources that copies it into a caller's map. Nothing is built until
 * first read, and each resource is then built once and shared. Adding or renaming a drawable means
 * changing all four pieces in step.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * Acts as the per-drawable cache: the object is created on its first use, but a property's
 * DrawableResource is built only when that property itself is read, so touching one icon does not
 * build the other 47.
 */
internal object CommonMainDrawable0 {
  /**
   * On first read, lazy calls init_cloud_behaviour and stores its result, and every later read
   * returns that same instance; the default lazy mode is synchronized, so concurrent first reads
   * still run the init function at most once.
   */
  val cloud_behaviour: DrawableResource by lazy { init_cloud_behaviour() }

  /**
   * Each property name must equal the name inside its id string, the file name in its path and its
   * map key below; those three strings are written out by hand rather than derived from the
   * property, so the compiler cannot catch a typo in them.
   */
  val cup_bronze: DrawableResource by lazy { init_cup_bronze() }

  val cup_gold: DrawableResource by lazy { init_cup_gold() }

  val cup_silver: DrawableResource by lazy { init_cup_silver() }

  val ic_arrow_left: DrawableResource by lazy { init_ic_arrow_left() }

  val ic_arrows_left_right: DrawableResource by lazy { init_ic_arrows_left_right() }

  val ic_calendar: DrawableResource by lazy { init_ic_calendar() }

  val ic_calendar_blank: DrawableResource by lazy { init_ic_calendar_blank() }

  val ic_camera: DrawableResource by lazy { init_ic_camera() }

  val ic_caret_right: DrawableResource by lazy { init_ic_caret_right() }

  val ic_chart_bar: DrawableResource by lazy { init_ic_chart_bar() }

  val ic_chat_circle: DrawableResource by lazy { init_ic_chat_circle() }

  val ic_check_circle: DrawableResource by lazy { init_ic_check_circle() }

  val ic_chevron: DrawableResource by lazy { init_ic_chevron() }

  val ic_doc: DrawableResource by lazy { init_ic_doc() }

  val ic_file_text: DrawableResource by lazy { init_ic_file_text() }

  val ic_insights: DrawableResource by lazy { init_ic_insights() }

  val ic_magnifying_glass: DrawableResource by lazy { init_ic_magnifying_glass() }

  val ic_medal: DrawableResource by lazy { init_ic_medal() }

  val ic_megaphone: DrawableResource by lazy { init_ic_megaphone() }

  val ic_notebook: DrawableResource by lazy { init_ic_notebook() }

  val ic_paper_plane_right: DrawableResource by lazy { init_ic_paper_plane_right() }

  val ic_paperclip: DrawableResource by lazy { init_ic_paperclip() }

  val ic_people: DrawableResource by lazy { init_ic_people() }

  val ic_phone: DrawableResource by lazy { init_ic_phone() }

  val ic_plus: DrawableResource by lazy { init_ic_plus() }

  val ic_receipt: DrawableResource by lazy { init_ic_receipt() }

  val ic_support: DrawableResource by lazy { init_ic_support() }

  val ic_swimming_pool: DrawableResource by lazy { init_ic_swimming_pool() }

  val ic_tray: DrawableResource by lazy { init_ic_tray() }

  val ic_user_circle: DrawableResource by lazy { init_ic_user_circle() }

  val ic_users: DrawableResource by lazy { init_ic_users() }

  val logo_laguna: DrawableResource by lazy { init_logo_laguna() }

  /**
   * These are read-only vals and nothing in this file reassigns or clears them, so once built, a
   * resource stays for as long as the object lives.
   */
  val mascot_bear: DrawableResource by lazy { init_mascot_bear() }

  val mascot_dolphin: DrawableResource by lazy { init_mascot_dolphin() }

  val mascot_elephant: DrawableResource by lazy { init_mascot_elephant() }

  val medal_attendance: DrawableResource by lazy { init_medal_attendance() }

  val medal_discipline: DrawableResource by lazy { init_medal_discipline() }

  val medal_effort: DrawableResource by lazy { init_medal_effort() }

  val medal_progress: DrawableResource by lazy { init_medal_progress() }

  val nomination_breakthrough: DrawableResource by lazy { init_nomination_breakthrough() }

  val nomination_iron_will: DrawableResource by lazy { init_nomination_iron_will() }

  val nomination_king_of_start: DrawableResource by lazy { init_nomination_king_of_start() }

  val nomination_team_soul: DrawableResource by lazy { init_nomination_team_soul() }

  val symbol_cloud: DrawableResource by lazy { init_symbol_cloud() }

  val symbol_half_sun: DrawableResource by lazy { init_symbol_half_sun() }

  val symbol_sun: DrawableResource by lazy { init_symbol_sun() }

  /**
   * Last property of the object; entries run in alphabetical order, and the extension section and
   * the map-filling function below repeat that order, so a missing counterpart shows up when the
   * lists are compared side by side.
   */
  val trophy: DrawableResource by lazy { init_trophy() }
}

/**
 * Root path for every resource in this file; each init function appends 'drawable/<name>.xml'
 * directly, so the trailing slash is required, since without it cup_gold would resolve to
 * '...resourcesdrawable/cup_gold.xml'. Being private to the file, it does not clash with the MD
 * declared beside the font registrations, which repeats the same literal.
 */
private const val MD: String = "composeResources/ru.pelvovan.app.resources/"

/**
 * Extension properties cannot hold state, so this getter only forwards to the object's lazy
 * property; callers write Res.drawable.cloud_behaviour and always receive the one cached instance.
 */
internal val Res.drawable.cloud_behaviour: DrawableResource
  get() = CommonMainDrawable0.cloud_behaviour

/**
 * Called only from the lazy delegate in the object and private to the file, so it runs at most
 * once; the id gets a 'drawable:' prefix and the set holds exactly one ResourceItem.
 */
private fun init_cloud_behaviour(): DrawableResource = DrawableResource(
  "drawable:cloud_behaviour",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cloud_behaviour.xml", -1, -1),
    )
)

internal val Res.drawable.cup_bronze: DrawableResource
  get() = CommonMainDrawable0.cup_bronze

/**
 * The id is the type prefix plus the name, here 'drawable:cup_bronze', whereas the map key added
 * for this resource below is the bare 'cup_bronze'; matching ids against names means accounting
 * for that prefix.
 */
private fun init_cup_bronze(): DrawableResource = DrawableResource(
  "drawable:cup_bronze",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cup_bronze.xml", -1, -1),
    )
)

internal val Res.drawable.cup_gold: DrawableResource
  get() = CommonMainDrawable0.cup_gold

/**
 * Worked example: MD plus 'drawable/cup_gold.xml' yields
 * 'composeResources/ru.pelvovan.app.resources/drawable/cup_gold.xml', the path the library is
 * given for reading this drawable.
 */
private fun init_cup_gold(): DrawableResource = DrawableResource(
  "drawable:cup_gold",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cup_gold.xml", -1, -1),
    )
)

internal val Res.drawable.cup_silver: DrawableResource
  get() = CommonMainDrawable0.cup_silver

/**
 * An empty qualifier set marks this item as the default for every locale, theme and density; as
 * the set holds only this item, there is no other variant to choose, so a themed or localized
 * image would need another ResourceItem with its own qualifiers.
 */
private fun init_cup_silver(): DrawableResource = DrawableResource(
  "drawable:cup_silver",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cup_silver.xml", -1, -1),
    )
)

internal val Res.drawable.ic_arrow_left: DrawableResource
  get() = CommonMainDrawable0.ic_arrow_left

/**
 * The two -1 values are the item's offset and size; -1 tells the library to read the whole file at
 * the path rather than a byte range inside a larger file.
 */
private fun init_ic_arrow_left(): DrawableResource = DrawableResource(
  "drawable:ic_arrow_left",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_arrow_left.xml", -1, -1),
    )
)

internal val Res.drawable.ic_arrows_left_right: DrawableResource
  get() = CommonMainDrawable0.ic_arrows_left_right

/**
 * Multi-word names pass through unchanged: the underscores in ic_arrows_left_right appear as they
 * are in the id, the file name and the map key, with no case or separator conversion.
 */
private fun init_ic_arrows_left_right(): DrawableResource = DrawableResource(
  "drawable:ic_arrows_left_right",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_arrows_left_right.xml", -1, -1),
    )
)

internal val Res.drawable.ic_calendar: DrawableResource
  get() = CommonMainDrawable0.ic_calendar

/**
 * The path is a plain string the compiler does not check against the files on disk, so renaming
 * ic_calendar.xml without editing this line still compiles and leaves a path with no file behind
 * it, which shows only when the resource is read.
 */
private fun init_ic_calendar(): DrawableResource = DrawableResource(
  "drawable:ic_calendar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_calendar.xml", -1, -1),
    )
)

internal val Res.drawable.ic_calendar_blank: DrawableResource
  get() = CommonMainDrawable0.ic_calendar_blank

/**
 * Names may share a prefix, as ic_calendar and ic_calendar_blank do; they remain two independent
 * resources with separate ids, paths, lazy properties and map keys.
 */
private fun init_ic_calendar_blank(): DrawableResource = DrawableResource(
  "drawable:ic_calendar_blank",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_calendar_blank.xml", -1, -1),
    )
)

internal val Res.drawable.ic_camera: DrawableResource
  get() = CommonMainDrawable0.ic_camera

private fun init_ic_camera(): DrawableResource = DrawableResource(
  "drawable:ic_camera",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_camera.xml", -1, -1),
    )
)

internal val Res.drawable.ic_caret_right: DrawableResource
  get() = CommonMainDrawable0.ic_caret_right

private fun init_ic_caret_right(): DrawableResource = DrawableResource(
  "drawable:ic_caret_right",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_caret_right.xml", -1, -1),
    )
)

internal val Res.drawable.ic_chart_bar: DrawableResource
  get() = CommonMainDrawable0.ic_chart_bar

private fun init_ic_chart_bar(): DrawableResource = DrawableResource(
  "drawable:ic_chart_bar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_chart_bar.xml", -1, -1),
    )
)

internal val Res.drawable.ic_chat_circle: DrawableResource
  get() = CommonMainDrawable0.ic_chat_circle

private fun init_ic_chat_circle(): DrawableResource = DrawableResource(
  "drawable:ic_chat_circle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_chat_circle.xml", -1, -1),
    )
)

internal val Res.drawable.ic_check_circle: DrawableResource
  get() = CommonMainDrawable0.ic_check_circle

private fun init_ic_check_circle(): DrawableResource = DrawableResource(
  "drawable:ic_check_circle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_check_circle.xml", -1, -1),
    )
)

internal val Res.drawable.ic_chevron: DrawableResource
  get() = CommonMainDrawable0.ic_chevron

private fun init_ic_chevron(): DrawableResource = DrawableResource(
  "drawable:ic_chevron",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_chevron.xml", -1, -1),
    )
)

internal val Res.drawable.ic_doc: DrawableResource
  get() = CommonMainDrawable0.ic_doc

private fun init_ic_doc(): DrawableResource = DrawableResource(
  "drawable:ic_doc",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_doc.xml", -1, -1),
    )
)

internal val Res.drawable.ic_file_text: DrawableResource
  get() = CommonMainDrawable0.ic_file_text

private fun init_ic_file_text(): DrawableResource = DrawableResource(
  "drawable:ic_file_text",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_file_text.xml", -1, -1),
    )
)

internal val Res.drawable.ic_insights: DrawableResource
  get() = CommonMainDrawable0.ic_insights

private fun init_ic_insights(): DrawableResource = DrawableResource(
  "drawable:ic_insights",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_insights.xml", -1, -1),
    )
)

internal val Res.drawable.ic_magnifying_glass: DrawableResource
  get() = CommonMainDrawable0.ic_magnifying_glass

private fun init_ic_magnifying_glass(): DrawableResource = DrawableResource(
  "drawable:ic_magnifying_glass",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_magnifying_glass.xml", -1, -1),
    )
)

internal val Res.drawable.ic_medal: DrawableResource
  get() = CommonMainDrawable0.ic_medal

private fun init_ic_medal(): DrawableResource = DrawableResource(
  "drawable:ic_medal",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_medal.xml", -1, -1),
    )
)

internal val Res.drawable.ic_megaphone: DrawableResource
  get() = CommonMainDrawable0.ic_megaphone

private fun init_ic_megaphone(): DrawableResource = DrawableResource(
  "drawable:ic_megaphone",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_megaphone.xml", -1, -1),
    )
)

internal val Res.drawable.ic_notebook: DrawableResource
  get() = CommonMainDrawable0.ic_notebook

private fun init_ic_notebook(): DrawableResource = DrawableResource(
  "drawable:ic_notebook",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_notebook.xml", -1, -1),
    )
)

internal val Res.drawable.ic_paper_plane_right: DrawableResource
  get() = CommonMainDrawable0.ic_paper_plane_right

private fun init_ic_paper_plane_right(): DrawableResource = DrawableResource(
  "drawable:ic_paper_plane_right",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_paper_plane_right.xml", -1, -1),
    )
)

internal val Res.drawable.ic_paperclip: DrawableResource
  get() = CommonMainDrawable0.ic_paperclip

private fun init_ic_paperclip(): DrawableResource = DrawableResource(
  "drawable:ic_paperclip",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_paperclip.xml", -1, -1),
    )
)

internal val Res.drawable.ic_people: DrawableResource
  get() = CommonMainDrawable0.ic_people

private fun init_ic_people(): DrawableResource = DrawableResource(
  "drawable:ic_people",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_people.xml", -1, -1),
    )
)

internal val Res.drawable.ic_phone: DrawableResource
  get() = CommonMainDrawable0.ic_phone

private fun init_ic_phone(): DrawableResource = DrawableResource(
  "drawable:ic_phone",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_phone.xml", -1, -1),
    )
)

internal val Res.drawable.ic_plus: DrawableResource
  get() = CommonMainDrawable0.ic_plus

private fun init_ic_plus(): DrawableResource = DrawableResource(
  "drawable:ic_plus",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_plus.xml", -1, -1),
    )
)

internal val Res.drawable.ic_receipt: DrawableResource
  get() = CommonMainDrawable0.ic_receipt

private fun init_ic_receipt(): DrawableResource = DrawableResource(
  "drawable:ic_receipt",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_receipt.xml", -1, -1),
    )
)

internal val Res.drawable.ic_support: DrawableResource
  get() = CommonMainDrawable0.ic_support

private fun init_ic_support(): DrawableResource = DrawableResource(
  "drawable:ic_support",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_support.xml", -1, -1),
    )
)

internal val Res.drawable.ic_swimming_pool: DrawableResource
  get() = CommonMainDrawable0.ic_swimming_pool

private fun init_ic_swimming_pool(): DrawableResource = DrawableResource(
  "drawable:ic_swimming_pool",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_swimming_pool.xml", -1, -1),
    )
)

internal val Res.drawable.ic_tray: DrawableResource
  get() = CommonMainDrawable0.ic_tray

/**
 * Each call returns a new DrawableResource; only the lazy wrapper in the object makes the result
 * shared, so calling init_ic_tray from elsewhere in the file would yield a separate instance.
 */
private fun init_ic_tray(): DrawableResource = DrawableResource(
  "drawable:ic_tray",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_tray.xml", -1, -1),
    )
)

internal val Res.drawable.ic_user_circle: DrawableResource
  get() = CommonMainDrawable0.ic_user_circle

private fun init_ic_user_circle(): DrawableResource = DrawableResource(
  "drawable:ic_user_circle",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_user_circle.xml", -1, -1),
    )
)

internal val Res.drawable.ic_users: DrawableResource
  get() = CommonMainDrawable0.ic_users

private fun init_ic_users(): DrawableResource = DrawableResource(
  "drawable:ic_users",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_users.xml", -1, -1),
    )
)

internal val Res.drawable.logo_laguna: DrawableResource
  get() = CommonMainDrawable0.logo_laguna

private fun init_logo_laguna(): DrawableResource = DrawableResource(
  "drawable:logo_laguna",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_laguna.xml", -1, -1),
    )
)

/**
 * Reading Res.drawable.mascot_bear builds only this entry; the other mascot properties stay
 * unbuilt until they are read or until the map-filling function below touches them.
 */
internal val Res.drawable.mascot_bear: DrawableResource
  get() = CommonMainDrawable0.mascot_bear

private fun init_mascot_bear(): DrawableResource = DrawableResource(
  "drawable:mascot_bear",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mascot_bear.xml", -1, -1),
    )
)

internal val Res.drawable.mascot_dolphin: DrawableResource
  get() = CommonMainDrawable0.mascot_dolphin

private fun init_mascot_dolphin(): DrawableResource = DrawableResource(
  "drawable:mascot_dolphin",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mascot_dolphin.xml", -1, -1),
    )
)

internal val Res.drawable.mascot_elephant: DrawableResource
  get() = CommonMainDrawable0.mascot_elephant

private fun init_mascot_elephant(): DrawableResource = DrawableResource(
  "drawable:mascot_elephant",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/mascot_elephant.xml", -1, -1),
    )
)

internal val Res.drawable.medal_attendance: DrawableResource
  get() = CommonMainDrawable0.medal_attendance

private fun init_medal_attendance(): DrawableResource = DrawableResource(
  "drawable:medal_attendance",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/medal_attendance.xml", -1, -1),
    )
)

internal val Res.drawable.medal_discipline: DrawableResource
  get() = CommonMainDrawable0.medal_discipline

private fun init_medal_discipline(): DrawableResource = DrawableResource(
  "drawable:medal_discipline",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/medal_discipline.xml", -1, -1),
    )
)

internal val Res.drawable.medal_effort: DrawableResource
  get() = CommonMainDrawable0.medal_effort

private fun init_medal_effort(): DrawableResource = DrawableResource(
  "drawable:medal_effort",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/medal_effort.xml", -1, -1),
    )
)

internal val Res.drawable.medal_progress: DrawableResource
  get() = CommonMainDrawable0.medal_progress

private fun init_medal_progress(): DrawableResource = DrawableResource(
  "drawable:medal_progress",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/medal_progress.xml", -1, -1),
    )
)

internal val Res.drawable.nomination_breakthrough: DrawableResource
  get() = CommonMainDrawable0.nomination_breakthrough

private fun init_nomination_breakthrough(): DrawableResource = DrawableResource(
  "drawable:nomination_breakthrough",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/nomination_breakthrough.xml", -1, -1),
    )
)

internal val Res.drawable.nomination_iron_will: DrawableResource
  get() = CommonMainDrawable0.nomination_iron_will

private fun init_nomination_iron_will(): DrawableResource = DrawableResource(
  "drawable:nomination_iron_will",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/nomination_iron_will.xml", -1, -1),
    )
)

internal val Res.drawable.nomination_king_of_start: DrawableResource
  get() = CommonMainDrawable0.nomination_king_of_start

private fun init_nomination_king_of_start(): DrawableResource = DrawableResource(
  "drawable:nomination_king_of_start",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/nomination_king_of_start.xml", -1, -1),
    )
)

internal val Res.drawable.nomination_team_soul: DrawableResource
  get() = CommonMainDrawable0.nomination_team_soul

private fun init_nomination_team_soul(): DrawableResource = DrawableResource(
  "drawable:nomination_team_soul",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/nomination_team_soul.xml", -1, -1),
    )
)

internal val Res.drawable.symbol_cloud: DrawableResource
  get() = CommonMainDrawable0.symbol_cloud

/**
 * The id and path follow the same 'drawable:' and 'drawable/<name>.xml' scheme as every entry
 * above, only the name differs, so copying an init function and swapping the name is one of the
 * four edits needed to add a drawable.
 */
private fun init_symbol_cloud(): DrawableResource = DrawableResource(
  "drawable:symbol_cloud",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/symbol_cloud.xml", -1, -1),
    )
)

internal val Res.drawable.symbol_half_sun: DrawableResource
  get() = CommonMainDrawable0.symbol_half_sun

private fun init_symbol_half_sun(): DrawableResource = DrawableResource(
  "drawable:symbol_half_sun",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/symbol_half_sun.xml", -1, -1),
    )
)

internal val Res.drawable.symbol_sun: DrawableResource
  get() = CommonMainDrawable0.symbol_sun

private fun init_symbol_sun(): DrawableResource = DrawableResource(
  "drawable:symbol_sun",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/symbol_sun.xml", -1, -1),
    )
)

/**
 * Last extension getter; like the others it adds no behavior of its own, so changing how a
 * resource is built belongs in its init function, not here.
 */
internal val Res.drawable.trophy: DrawableResource
  get() = CommonMainDrawable0.trophy

private fun init_trophy(): DrawableResource = DrawableResource(
  "drawable:trophy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/trophy.xml", -1, -1),
    )
)

/**
 * Copies every drawable of this file into a caller-owned mutable map, keyed by bare name. Reading
 * each property here forces all 48 lazy values to be built at once, so calling this gives up
 * on-demand building for this file. The map is not cleared first, so entries already in it under
 * other keys stay.
 */
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any value already stored under the same key and otherwise adds one; the 48 keys
  // here are distinct, so one call adds or replaces exactly 48 entries.
  map.put("cloud_behaviour", CommonMainDrawable0.cloud_behaviour)
  map.put("cup_bronze", CommonMainDrawable0.cup_bronze)
  map.put("cup_gold", CommonMainDrawable0.cup_gold)
  map.put("cup_silver", CommonMainDrawable0.cup_silver)
  map.put("ic_arrow_left", CommonMainDrawable0.ic_arrow_left)
  map.put("ic_arrows_left_right", CommonMainDrawable0.ic_arrows_left_right)
  map.put("ic_calendar", CommonMainDrawable0.ic_calendar)
  map.put("ic_calendar_blank", CommonMainDrawable0.ic_calendar_blank)
  map.put("ic_camera", CommonMainDrawable0.ic_camera)
  map.put("ic_caret_right", CommonMainDrawable0.ic_caret_right)
  map.put("ic_chart_bar", CommonMainDrawable0.ic_chart_bar)
  map.put("ic_chat_circle", CommonMainDrawable0.ic_chat_circle)
  map.put("ic_check_circle", CommonMainDrawable0.ic_check_circle)
  map.put("ic_chevron", CommonMainDrawable0.ic_chevron)
  map.put("ic_doc", CommonMainDrawable0.ic_doc)
  map.put("ic_file_text", CommonMainDrawable0.ic_file_text)
  map.put("ic_insights", CommonMainDrawable0.ic_insights)
  map.put("ic_magnifying_glass", CommonMainDrawable0.ic_magnifying_glass)
  map.put("ic_medal", CommonMainDrawable0.ic_medal)
  map.put("ic_megaphone", CommonMainDrawable0.ic_megaphone)
  // If the caller passes an insertion-ordered map such as LinkedHashMap, iteration follows the
  // order of these calls, which is alphabetical; a hash map keeps no order, and lookups by key
  // behave the same either way.
  map.put("ic_notebook", CommonMainDrawable0.ic_notebook)
  map.put("ic_paper_plane_right", CommonMainDrawable0.ic_paper_plane_right)
  map.put("ic_paperclip", CommonMainDrawable0.ic_paperclip)
  map.put("ic_people", CommonMainDrawable0.ic_people)
  map.put("ic_phone", CommonMainDrawable0.ic_phone)
  map.put("ic_plus", CommonMainDrawable0.ic_plus)
  map.put("ic_receipt", CommonMainDrawable0.ic_receipt)
  map.put("ic_support", CommonMainDrawable0.ic_support)
  map.put("ic_swimming_pool", CommonMainDrawable0.ic_swimming_pool)
  map.put("ic_tray", CommonMainDrawable0.ic_tray)
  map.put("ic_user_circle", CommonMainDrawable0.ic_user_circle)
  map.put("ic_users", CommonMainDrawable0.ic_users)
  // A drawable declared above but left out of this list is still reachable through Res.drawable,
  // yet any lookup by name through the filled map misses it; the 48 puts now match the 48
  // properties one to one.
  map.put("logo_laguna", CommonMainDrawable0.logo_laguna)
  map.put("mascot_bear", CommonMainDrawable0.mascot_bear)
  map.put("mascot_dolphin", CommonMainDrawable0.mascot_dolphin)
  map.put("mascot_elephant", CommonMainDrawable0.mascot_elephant)
  map.put("medal_attendance", CommonMainDrawable0.medal_attendance)
  map.put("medal_discipline", CommonMainDrawable0.medal_discipline)
  map.put("medal_effort", CommonMainDrawable0.medal_effort)
  map.put("medal_progress", CommonMainDrawable0.medal_progress)
  map.put("nomination_breakthrough", CommonMainDrawable0.nomination_breakthrough)
  map.put("nomination_iron_will", CommonMainDrawable0.nomination_iron_will)
  map.put("nomination_king_of_start", CommonMainDrawable0.nomination_king_of_start)
  map.put("nomination_team_soul", CommonMainDrawable0.nomination_team_soul)
  map.put("symbol_cloud", CommonMainDrawable0.symbol_cloud)
  map.put("symbol_half_sun", CommonMainDrawable0.symbol_half_sun)
  map.put("symbol_sun", CommonMainDrawable0.symbol_sun)
  // Final entry; the function returns nothing, so the caller sees the result only through the map
  // it passed in.
  map.put("trophy", CommonMainDrawable0.trophy)
}
