package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * Reading this object builds no resources; each property is built only when first read.
 */
internal object CommonMainDrawable0 {
  /**
   * Each init function runs at most once, on first read. Default lazy is synchronized, so
   * concurrent first reads still share one instance.
   */
  val cloud_behaviour: DrawableResource by lazy { init_cloud_behaviour() }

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

  val trophy: DrawableResource by lazy { init_trophy() }
}
