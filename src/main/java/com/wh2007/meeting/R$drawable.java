/*
 * Gives each drawable resource a named int ID that Android resource calls such as
 * Resources.getDrawable or ImageView.setImageResource accept, so callers pick a drawable by
 * constant instead of looking it up by string. Every field is a public static final int set from a
 * literal, so javac copies the value into each class that reads it and no initialisation code runs
 * here. Constants are listed in ascending byte order of their names. Their values climb by one per
 * line from 0x7f070006 to 0x7f070165, giving 352 IDs that share the same top 16 bits.
 */
package com.wh2007.meeting;

/**
 * Final and made only of constants, so it carries no state and there is nothing to construct or
 * override. Each value follows the platform's 0xPPTTEEEE resource ID layout: the top byte is the
 * package, the next byte the resource type, and the low 16 bits the entry. For 0x7f070006, id >>>
 * 24 gives 0x7f, (id >>> 16) & 0xff gives 0x07 and id & 0xffff gives 6.
 */
public final class R$drawable {
  /**
   * Because javac inlines these literals, a class compiled against an earlier copy of this table
   * keeps the numbers it saw then. Once the table is regenerated with different values, every
   * class that reads a constant must be recompiled, or it will ask for whatever drawable now sits
   * at its stale ID.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
  
  public static final int abc_action_bar_item_background_material = 0x7f070007;
  
  public static final int abc_btn_borderless_material = 0x7f070008;
  
  public static final int abc_btn_check_material = 0x7f070009;
  
  /**
   * Names that share a stem, like these two frames, land on neighbouring IDs (0x0a and 0x0b) only
   * because of the name sort. The table does not promise that one can be derived from the other by
   * adding 1: a drawable whose name sorts between them would take 0x0b and push the _015 entry to
   * 0x0c.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000a;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000b;
  
  public static final int abc_btn_colored_material = 0x7f07000c;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f07000d;
  
  public static final int abc_btn_radio_material = 0x7f07000e;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000f;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070010;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070011;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070012;
  
  public static final int abc_cab_background_internal_bg = 0x7f070013;
  
  public static final int abc_cab_background_top_material = 0x7f070014;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070015;
  
  public static final int abc_control_background_material = 0x7f070016;
  
  public static final int abc_dialog_material_background = 0x7f070017;
  
  public static final int abc_edit_text_material = 0x7f070018;
  
  public static final int abc_ic_ab_back_material = 0x7f070019;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001a;
  
  /**
   * An ic_ inside an abc_ name does not join the ic_ block, because grouping goes by the whole
   * name. abc_ic_clear_material sits at 0x1b among the abc_ entries, far from ic_clear at 0x8f.
   */
  public static final int abc_ic_clear_material = 0x7f07001b;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001c;
  
  public static final int abc_ic_go_search_api_material = 0x7f07001d;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001e;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001f;
  
  public static final int abc_ic_menu_overflow_material = 0x7f070020;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070021;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070022;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070023;
  
  public static final int abc_ic_search_api_material = 0x7f070024;
  
  public static final int abc_ic_star_black_16dp = 0x7f070025;
  
  public static final int abc_ic_star_black_36dp = 0x7f070026;
  
  public static final int abc_ic_star_black_48dp = 0x7f070027;
  
  public static final int abc_ic_star_half_black_16dp = 0x7f070028;
  
  public static final int abc_ic_star_half_black_36dp = 0x7f070029;
  
  public static final int abc_ic_star_half_black_48dp = 0x7f07002a;
  
  public static final int abc_ic_voice_search_api_material = 0x7f07002b;
  
  public static final int abc_item_background_holo_dark = 0x7f07002c;
  
  public static final int abc_item_background_holo_light = 0x7f07002d;
  
  public static final int abc_list_divider_material = 0x7f07002e;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f07002f;
  
  public static final int abc_list_focused_holo = 0x7f070030;
  
  public static final int abc_list_longpressed_holo = 0x7f070031;
  
  public static final int abc_list_pressed_holo_dark = 0x7f070032;
  
  public static final int abc_list_pressed_holo_light = 0x7f070033;
  
  /**
   * Long names cost nothing at run time, since only the int is used. Values strictly increase down
   * the list, so no two names share a value and comparing IDs with == tells drawables apart.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070034;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f070035;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f070036;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f070037;
  
  public static final int abc_list_selector_holo_dark = 0x7f070038;
  
  public static final int abc_list_selector_holo_light = 0x7f070039;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003a;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f07003b;
  
  public static final int abc_ratingbar_indicator_material = 0x7f07003c;
  
  public static final int abc_ratingbar_material = 0x7f07003d;
  
  public static final int abc_ratingbar_small_material = 0x7f07003e;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003f;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070040;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070041;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070042;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070043;
  
  public static final int abc_seekbar_thumb_material = 0x7f070044;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f070045;
  
  public static final int abc_seekbar_track_material = 0x7f070046;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f070047;
  
  public static final int abc_spinner_textfield_background_material = 0x7f070048;
  
  public static final int abc_switch_thumb_material = 0x7f070049;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f07004a;
  
  public static final int abc_tab_indicator_material = 0x7f07004b;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004c;
  
  public static final int abc_text_cursor_material = 0x7f07004d;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f07004e;
  
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f07004f;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070050;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070051;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070052;
  
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f070053;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070054;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f070055;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070056;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070057;
  
  public static final int abc_textfield_search_material = 0x7f070058;
  
  /**
   * Last of the 84 abc_ constants, which run from entry 0x06 to 0x59 (0x59 − 0x06 + 1 = 0x54 =
   * 84). The next prefix, avd_, continues at 0x5a with no gap.
   */
  public static final int abc_vector_test = 0x7f070059;
  
  public static final int avd_hide_password = 0x7f07005a;
  
  public static final int avd_show_password = 0x7f07005b;
  
  public static final int base_loading_large_anim = 0x7f07005c;
  
  public static final int bg_login = 0x7f07005d;
  
  /**
   * Holds a real, nonzero ID like every other field. The platform reserves 0 (Resources.ID_NULL)
   * to mean no resource, and no constant here equals 0, so this value names an actual drawable
   * entry rather than standing for none.
   */
  public static final int bg_null = 0x7f07005e;
  
  public static final int bg_search = 0x7f07005f;
  
  public static final int bg_splash_whmeeting = 0x7f070060;
  
  public static final int bg_splash_yunhuiyi = 0x7f070061;
  
  /**
   * The focused, normal and pressed variants take 0x62, 0x63 and 0x64. The shared stem sorts them
   * together and the state suffixes order them alphabetically, so each such group stays
   * contiguous, with the matching chatto_ group right after at 0x65 to 0x67.
   */
  public static final int chatfrom_bg_focused = 0x7f070062;
  
  public static final int chatfrom_bg_normal = 0x7f070063;
  
  public static final int chatfrom_bg_pressed = 0x7f070064;
  
  public static final int chatto_bg_focused = 0x7f070065;
  
  public static final int chatto_bg_normal = 0x7f070066;
  
  public static final int chatto_bg_pressed = 0x7f070067;
  
  public static final int design_bottom_navigation_item_background = 0x7f070068;
  
  public static final int design_fab_background = 0x7f070069;
  
  public static final int design_ic_visibility = 0x7f07006a;
  
  public static final int design_ic_visibility_off = 0x7f07006b;
  
  public static final int design_password_eye = 0x7f07006c;
  
  public static final int design_snackbar_background = 0x7f07006d;
  
  /**
   * Start of the ic_ block, the largest group: 0x6e through 0xf5, so 0xf5 − 0x6e + 1 = 0x88 = 136
   * constants, more than a third of the 352.
   */
  public static final int ic_about_us = 0x7f07006e;
  
  public static final int ic_account = 0x7f07006f;
  
  public static final int ic_admin_blue = 0x7f070070;
  
  public static final int ic_admin_red = 0x7f070071;
  
  public static final int ic_admin_wait_blue = 0x7f070072;
  
  public static final int ic_administrators = 0x7f070073;
  
  public static final int ic_allow_join = 0x7f070074;
  
  public static final int ic_arrow_down = 0x7f070075;
  
  public static final int ic_attender_while = 0x7f070076;
  
  public static final int ic_audio_black = 0x7f070077;
  
  public static final int ic_audio_clear = 0x7f070078;
  
  public static final int ic_audio_hblue = 0x7f070079;
  
  /**
   * A suffix such as _no yields a separate ID rather than a flag on the base one. ic_audio_hblue
   * is 0x79 and ic_audio_hblue_no is 0x7a, so switching between the two images means passing a
   * different int to the same resource call.
   */
  public static final int ic_audio_hblue_no = 0x7f07007a;
  
  public static final int ic_audio_headset = 0x7f07007b;
  
  public static final int ic_audio_hred = 0x7f07007c;
  
  public static final int ic_audio_hred_no = 0x7f07007d;
  
  public static final int ic_audio_hwait = 0x7f07007e;
  
  public static final int ic_audio_mic = 0x7f07007f;
  
  public static final int ic_audio_out = 0x7f070080;
  
  public static final int ic_audio_set = 0x7f070081;
  
  public static final int ic_audio_upload_no = 0x7f070082;
  
  public static final int ic_audio_upload_ok = 0x7f070083;
  
  public static final int ic_avoice_gray = 0x7f070084;
  
  public static final int ic_avoice_gray_no = 0x7f070085;
  
  public static final int ic_bg_black = 0x7f070086;
  
  public static final int ic_bg_red = 0x7f070087;
  
  public static final int ic_bg_while = 0x7f070088;
  
  public static final int ic_bluetooth = 0x7f070089;
  
  public static final int ic_btn_select = 0x7f07008a;
  
  public static final int ic_btn_select_nor = 0x7f07008b;
  
  public static final int ic_camera_calibration = 0x7f07008c;
  
  public static final int ic_camera_swich = 0x7f07008d;
  
  public static final int ic_chat_while = 0x7f07008e;
  
  public static final int ic_clear = 0x7f07008f;
  
  public static final int ic_clear_press = 0x7f070090;
  
  public static final int ic_close = 0x7f070091;
  
  public static final int ic_cover_while = 0x7f070092;
  
  /**
   * These fields are plain ints with no resource-type annotation, so javac accepts one where a
   * string, colour or layout ID is expected. Such a mismatch surfaces only when the resource
   * lookup actually runs.
   */
  public static final int ic_default_browsing = 0x7f070093;
  
  public static final int ic_emotion = 0x7f070094;
  
  public static final int ic_emotion_delete = 0x7f070095;
  
  public static final int ic_eraser = 0x7f070096;
  
  public static final int ic_eraser_select = 0x7f070097;
  
  public static final int ic_file_delete = 0x7f070098;
  
  public static final int ic_file_null = 0x7f070099;
  
  public static final int ic_file_pause = 0x7f07009a;
  
  public static final int ic_file_share = 0x7f07009b;
  
  public static final int ic_file_start = 0x7f07009c;
  
  public static final int ic_fill_style = 0x7f07009d;
  
  public static final int ic_forbidden = 0x7f07009e;
  
  public static final int ic_frame_rate = 0x7f07009f;
  
  public static final int ic_glide_default = 0x7f0700a0;
  
  public static final int ic_go = 0x7f0700a1;
  
  public static final int ic_hangup = 0x7f0700a2;
  
  public static final int ic_headset_switch = 0x7f0700a3;
  
  public static final int ic_horn = 0x7f0700a4;
  
  public static final int ic_horn_close = 0x7f0700a5;
  
  public static final int ic_invitation_code = 0x7f0700a6;
  
  public static final int ic_ip_list_close = 0x7f0700a7;
  
  public static final int ic_ip_list_open = 0x7f0700a8;
  
  public static final int ic_land = 0x7f0700a9;
  
  public static final int ic_light_pan = 0x7f0700aa;
  
  public static final int ic_light_pan_select = 0x7f0700ab;
  
  public static final int ic_line = 0x7f0700ac;
  
  public static final int ic_line_select = 0x7f0700ad;
  
  public static final int ic_loading = 0x7f0700ae;
  
  public static final int ic_lock_gray = 0x7f0700af;
  
  public static final int ic_lock_red = 0x7f0700b0;
  
  public static final int ic_login_logo_wh2007 = 0x7f0700b1;
  
  public static final int ic_login_logo_whpublic = 0x7f0700b2;
  
  public static final int ic_login_name = 0x7f0700b3;
  
  public static final int ic_mark = 0x7f0700b4;
  
  public static final int ic_mic = 0x7f0700b5;
  
  public static final int ic_mic_wait = 0x7f0700b6;
  
  public static final int ic_mode_gray = 0x7f0700b7;
  
  /**
   * Byte order, not word order, decides placement. ic_mode_gray_video (0xb8) sorts before
   * ic_model_black (0xb9) because '_' (0x5f) is lower than 'l' (0x6c), which matters when
   * predicting where a new name will land.
   */
  public static final int ic_mode_gray_video = 0x7f0700b8;
  
  public static final int ic_model_black = 0x7f0700b9;
  
  public static final int ic_more_audio_out = 0x7f0700ba;
  
  public static final int ic_more_camera_set = 0x7f0700bb;
  
  public static final int ic_more_camera_swich = 0x7f0700bc;
  
  public static final int ic_more_room = 0x7f0700bd;
  
  public static final int ic_more_while = 0x7f0700be;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f0700bf;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f0700c0;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f0700c1;
  
  public static final int ic_mute = 0x7f0700c2;
  
  public static final int ic_mute_operation = 0x7f0700c3;
  
  public static final int ic_mute_operation_cancle = 0x7f0700c4;
  
  public static final int ic_notification_share = 0x7f0700c5;
  
  public static final int ic_pack = 0x7f0700c6;
  
  public static final int ic_pan = 0x7f0700c7;
  
  public static final int ic_pan_select = 0x7f0700c8;
  
  public static final int ic_password = 0x7f0700c9;
  
  public static final int ic_pause = 0x7f0700ca;
  
  public static final int ic_pick_out = 0x7f0700cb;
  
  public static final int ic_play = 0x7f0700cc;
  
  public static final int ic_port = 0x7f0700cd;
  
  public static final int ic_resolving_power = 0x7f0700ce;
  
  public static final int ic_room_audio_close = 0x7f0700cf;
  
  public static final int ic_room_audio_out = 0x7f0700d0;
  
  public static final int ic_round_interval = 0x7f0700d1;
  
  public static final int ic_save = 0x7f0700d2;
  
  public static final int ic_save_press = 0x7f0700d3;
  
  public static final int ic_screen_share = 0x7f0700d4;
  
  public static final int ic_screen_share_on = 0x7f0700d5;
  
  public static final int ic_search = 0x7f0700d6;
  
  public static final int ic_server_config = 0x7f0700d7;
  
  public static final int ic_share_gray = 0x7f0700d8;
  
  public static final int ic_share_red = 0x7f0700d9;
  
  public static final int ic_single_browsing = 0x7f0700da;
  
  public static final int ic_splash_wh2007 = 0x7f0700db;
  
  public static final int ic_splash_wh2007_tv = 0x7f0700dc;
  
  public static final int ic_spread = 0x7f0700dd;
  
  public static final int ic_stop = 0x7f0700de;
  
  public static final int ic_talk_disable = 0x7f0700df;
  
  /**
   * Each field is a compile-time constant, so it may be used as a case label in a switch or as an
   * annotation value, which a non-final or computed field could not.
   */
  public static final int ic_title_back = 0x7f0700e0;
  
  public static final int ic_update = 0x7f0700e1;
  
  public static final int ic_update_name = 0x7f0700e2;
  
  public static final int ic_update_password = 0x7f0700e3;
  
  public static final int ic_video_black = 0x7f0700e4;
  
  public static final int ic_video_gray = 0x7f0700e5;
  
  public static final int ic_video_round = 0x7f0700e6;
  
  public static final int ic_video_upload_no = 0x7f0700e7;
  
  public static final int ic_video_upload_ok = 0x7f0700e8;
  
  /**
   * Same byte rule again: ic_video_upload_ok (0xe8) precedes ic_videono_gray (0xe9) because '_'
   * sorts below 'n', so a shorter-looking name can come after a longer one.
   */
  public static final int ic_videono_gray = 0x7f0700e9;
  
  public static final int ic_voice_blue = 0x7f0700ea;
  
  public static final int ic_voice_blue_no = 0x7f0700eb;
  
  public static final int ic_voice_cancel = 0x7f0700ec;
  
  public static final int ic_voice_defult = 0x7f0700ed;
  
  public static final int ic_voice_excitation = 0x7f0700ee;
  
  public static final int ic_voice_gray = 0x7f0700ef;
  
  public static final int ic_voice_newred = 0x7f0700f0;
  
  public static final int ic_voice_newred_no = 0x7f0700f1;
  
  public static final int ic_voice_red = 0x7f0700f2;
  
  public static final int ic_voice_red_no = 0x7f0700f3;
  
  public static final int ic_voice_wait = 0x7f0700f4;
  
  public static final int ic_wait_speak = 0x7f0700f5;
  
  /**
   * The ic_ block ends at 0xf5 just above, and this constant continues at 0xf6. ID ranges follow
   * the single name sort across the whole table and reserve no space per prefix.
   */
  public static final int mtrl_snackbar_background = 0x7f0700f6;
  
  public static final int mtrl_tabs_default_indicator = 0x7f0700f7;
  
  public static final int navigation_empty_icon = 0x7f0700f8;
  
  public static final int notification_action_background = 0x7f0700f9;
  
  public static final int notification_bg = 0x7f0700fa;
  
  public static final int notification_bg_low = 0x7f0700fb;
  
  public static final int notification_bg_low_normal = 0x7f0700fc;
  
  public static final int notification_bg_low_pressed = 0x7f0700fd;
  
  public static final int notification_bg_normal = 0x7f0700fe;
  
  public static final int notification_bg_normal_pressed = 0x7f0700ff;
  
  /**
   * Entry 0x100 = 256: the index crosses into three hex digits here. That changes nothing in the
   * layout, because the entry field is 16 bits wide and holds up to 0xffff under the same type
   * byte 0x07.
   */
  public static final int notification_icon_background = 0x7f070100;
  
  public static final int notification_template_icon_bg = 0x7f070101;
  
  public static final int notification_template_icon_low_bg = 0x7f070102;
  
  public static final int notification_tile_bg = 0x7f070103;
  
  public static final int notify_panel_notification_icon_bg = 0x7f070104;
  
  /**
   * An ID resolves only against the resources it was built with. If a Resources object has no
   * entry at this number, getDrawable throws Resources.NotFoundException instead of returning
   * null.
   */
  public static final int remember_selected = 0x7f070105;
  
  public static final int remember_unselected = 0x7f070106;
  
  /**
   * The selector_ group spans 0x107 to 0x128, which is 34 constants (0x128 − 0x107 + 1 = 0x22).
   * Renaming a drawable so it leaves or joins this prefix moves it, and renumbers everything
   * between its old and new positions.
   */
  public static final int selector_attend_voice_bg = 0x7f070107;
  
  public static final int selector_attendee_et_focused = 0x7f070108;
  
  public static final int selector_btn_bg_select = 0x7f070109;
  
  public static final int selector_btn_red_bg_select = 0x7f07010a;
  
  public static final int selector_chat_emotion_checkbox = 0x7f07010b;
  
  public static final int selector_chat_private = 0x7f07010c;
  
  public static final int selector_dialog_btn_cancel = 0x7f07010d;
  
  public static final int selector_dialog_btn_confirm = 0x7f07010e;
  
  public static final int selector_hall_item_bgripple = 0x7f07010f;
  
  public static final int selector_hall_item_lock = 0x7f070110;
  
  public static final int selector_hall_item_tag_bg = 0x7f070111;
  
  public static final int selector_ip_submit_bg = 0x7f070112;
  
  public static final int selector_ipconfig_right = 0x7f070113;
  
  public static final int selector_iv_mark_clear = 0x7f070114;
  
  public static final int selector_iv_mark_eraser = 0x7f070115;
  
  public static final int selector_iv_mark_light_pen = 0x7f070116;
  
  public static final int selector_iv_mark_line = 0x7f070117;
  
  public static final int selector_iv_mark_pen = 0x7f070118;
  
  public static final int selector_iv_mark_save = 0x7f070119;
  
  public static final int selector_ll_mark_menu_custom = 0x7f07011a;
  
  public static final int selector_ll_mark_menu_round_custom = 0x7f07011b;
  
  public static final int selector_login_btn_pressed = 0x7f07011c;
  
  public static final int selector_login_et_focused = 0x7f07011d;
  
  public static final int selector_more_item_bg = 0x7f07011e;
  
  public static final int selector_more_switch = 0x7f07011f;
  
  public static final int selector_more_switch_track = 0x7f070120;
  
  public static final int selector_room_audio_status = 0x7f070121;
  
  public static final int selector_room_iv_mic = 0x7f070122;
  
  public static final int selector_room_iv_share = 0x7f070123;
  
  public static final int selector_room_iv_voice = 0x7f070124;
  
  public static final int selector_room_tv_all = 0x7f070125;
  
  public static final int selector_room_video_status = 0x7f070126;
  
  public static final int selector_tv_mark = 0x7f070127;
  
  public static final int selector_tv_mark_clear = 0x7f070128;
  
  /**
   * The shape_ group follows at 0x129 and ends at 0x15d, which is 53 constants (0x15d − 0x129 + 1
   * = 0x35).
   */
  public static final int shape_attendee_et_focused = 0x7f070129;
  
  public static final int shape_attendee_et_unfocused = 0x7f07012a;
  
  public static final int shape_attendee_more_item_bg = 0x7f07012b;
  
  public static final int shape_attendee_search_bg = 0x7f07012c;
  
  public static final int shape_audio_progresss_bg = 0x7f07012d;
  
  public static final int shape_bg_float_custom = 0x7f07012e;
  
  public static final int shape_bg_float_inc = 0x7f07012f;
  
  public static final int shape_bg_float_main = 0x7f070130;
  
  public static final int shape_bg_float_main_round = 0x7f070131;
  
  public static final int shape_bg_float_main_round_custom = 0x7f070132;
  
  public static final int shape_bg_float_mark = 0x7f070133;
  
  public static final int shape_bg_float_mark_round = 0x7f070134;
  
  public static final int shape_bg_float_mark_stop = 0x7f070135;
  
  public static final int shape_chat_left_bg = 0x7f070136;
  
  public static final int shape_chat_notification = 0x7f070137;
  
  public static final int shape_chat_point_nomal = 0x7f070138;
  
  public static final int shape_chat_point_select = 0x7f070139;
  
  public static final int shape_chat_reply_btn = 0x7f07013a;
  
  public static final int shape_chat_reply_btn_unable = 0x7f07013b;
  
  public static final int shape_chat_right_bg = 0x7f07013c;
  
  public static final int shape_chat_send_et = 0x7f07013d;
  
  public static final int shape_dialog_room_et_pwd = 0x7f07013e;
  
  public static final int shape_dialog_room_ll_pwd = 0x7f07013f;
  
  public static final int shape_dialog_room_quit_bg = 0x7f070140;
  
  public static final int shape_hall_et_search = 0x7f070141;
  
  public static final int shape_hall_item_bg_black = 0x7f070142;
  
  public static final int shape_hall_item_due_bg = 0x7f070143;
  
  public static final int shape_hall_item_tag_bg_gray = 0x7f070144;
  
  public static final int shape_hall_item_tag_bg_green = 0x7f070145;
  
  public static final int shape_ip_editext_bg = 0x7f070146;
  
  public static final int shape_ip_input_bg = 0x7f070147;
  
  public static final int shape_ipconfig_et_line = 0x7f070148;
  
  public static final int shape_item_black_bg_no = 0x7f070149;
  
  public static final int shape_login_et_focused = 0x7f07014a;
  
  public static final int shape_login_et_unfocused = 0x7f07014b;
  
  public static final int shape_more_count = 0x7f07014c;
  
  public static final int shape_more_select_false = 0x7f07014d;
  
  public static final int shape_more_select_true = 0x7f07014e;
  
  public static final int shape_more_switch_off = 0x7f07014f;
  
  public static final int shape_more_switch_on = 0x7f070150;
  
  public static final int shape_more_switch_track_off = 0x7f070151;
  
  public static final int shape_more_switch_track_on = 0x7f070152;
  
  public static final int shape_pb_file_share = 0x7f070153;
  
  public static final int shape_room_msg_red_bg = 0x7f070154;
  
  /**
   * The seven shape_round_ colours are adjacent, 0x155 to 0x15b, and ordered only by colour name.
   * Stepping the int from 0x155 to reach the others works only while no new shape_round_ name
   * sorts between them.
   */
  public static final int shape_round_black = 0x7f070155;
  
  public static final int shape_round_blue = 0x7f070156;
  
  public static final int shape_round_green = 0x7f070157;
  
  public static final int shape_round_orange = 0x7f070158;
  
  public static final int shape_round_purple = 0x7f070159;
  
  public static final int shape_round_red = 0x7f07015a;
  
  public static final int shape_round_yellow = 0x7f07015b;
  
  public static final int shape_screen_share = 0x7f07015c;
  
  public static final int shape_while_fillet_bg = 0x7f07015d;
  
  /**
   * The six tab_ constants take 0x15e to 0x163. Checked and unchecked variants differ by name
   * only, so each is an independent drawable entry with its own ID.
   */
  public static final int tab_bg_color_file_share_checked = 0x7f07015e;
  
  public static final int tab_bg_color_file_share_unchecked_left = 0x7f07015f;
  
  public static final int tab_bg_color_file_share_unchecked_right = 0x7f070160;
  
  public static final int tab_bg_file_share_selector_left = 0x7f070161;
  
  public static final int tab_bg_file_share_selector_right = 0x7f070162;
  
  public static final int tab_file_share_selector = 0x7f070163;
  
  public static final int tooltip_frame_dark = 0x7f070164;
  
  /**
   * Highest entry, 0x165 = 357. In this sequential scheme, a new drawable whose name sorts after
   * this one would take 0x7f070166 and leave every earlier value unchanged. One that sorts
   * anywhere earlier shifts this constant, and each one after the insertion point, up by one.
   */
  public static final int tooltip_frame_light = 0x7f070165;
}
