/*
 * Handles menu commands for the browser UI. Every event first stops the refresh timer if it is
 * running. Event 259 is then passed to the current menu callback with mainMenu as source, and
 * event 16386 fills a menu just before it opens. What gets filled depends on which menu opens from
 * which: subMenu from mainMenu is keyed by the chosen itemId, and toolMenu from subMenu by the
 * subMenu item leading to it. Each entry's final boolean flag is computed from BrowserUi's current
 * menu type and subtype, or from BrowserSettings; each branch returns after its group. Other
 * events have no further effect.
 */
package com.pellanex.xbrowser;

import unnamed.BrowserSettings;
import unnamed.CommandListener2;
import unnamed.Widget;

public class MenuCommandListener implements CommandListener2 {
    public void commandAction2(Widget source, int event, Object target, int itemId) {
        // The timer is stopped for every event, including those the rest of the method ignores.
        if (BrowserUtils.isTimerRunning()) {
            BrowserUtils.setRefreshTimer(false);
        }

        // forward the selection to the current menu callback
        if (259 == event) {
            // With no callback registered, the selection is dropped.
            if (null == BrowserUi.getMenuCallback()) {
                return;
            }
            // mainMenu is passed as the source here, whatever widget raised the event.
            BrowserUi.getMenuCallback().commandAction2(BrowserUi.mainMenu, event, target, itemId);
            return;
        }

        // fill a menu before it opens
        if (16386 == event) {
            if (source == BrowserUi.mainMenu && target == BrowserUi.subMenu) {
                // The anchor is applied before any item is added, even when no itemId below
                // matches and the menu gets no new entries.
                BrowserUi.subMenu.applyAnchor();
                if (itemId == 1000) {
                    // Items 11, 19, 12, 13, 14, 15 and 16 are each flagged false only when the
                    // current menu type equals that item's own constant; items 8 and 7 are always
                    // true.
                    BrowserUi.subMenu.addItem(11, "Домашняя стр.", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_MAIN);
                    BrowserUi.subMenu.addItem(19, "Перейти на стр.", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_WINDOW);
                    BrowserUi.subMenu.addItem(8, "Адрес...", -1, null, true);
                    BrowserUi.subMenu.addItem(12, "Поиск", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_SETTINGS);
                    BrowserUi.subMenu.addItem(13, "Сервис", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_FILE);
                    BrowserUi.subMenu.addItem(14, "Закладки", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_BOOKMARKS);
                    BrowserUi.subMenu.addItem(15, "История", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_HISTORY);
                    BrowserUi.subMenu.addItem(16, "Загрузчик", -1, null, BrowserUi.getMenuType() != BrowserUi.MENU_DOWNLOADS);
                    BrowserUi.subMenu.addItem(7, "Отправить СМС", -1, null, true);
                    return;
                }
                if (itemId == 1001) {
                    // Every entry in this group is flagged true whatever the menu state.
                    BrowserUi.subMenu.addItem(33, "Обновить", -1, null, true);
                    BrowserUi.subMenu.addItem(1006, "Отменить", -1, null, true);
                    BrowserUi.subMenu.addItem(31, "Вперед", -1, null, true);
                    BrowserUi.subMenu.addItem(32, "Назад", -1, null, true);
                    BrowserUi.subMenu.addItem(29, "В начало стр.", -1, null, true);
                    BrowserUi.subMenu.addItem(30, "В конец стр", -1, null, true);
                    BrowserUi.subMenu.addItem(34, "Перезагр. изобр.", -1, null, true);
                    return;
                }
                if (itemId == 1002) {
                    BrowserUi.subMenu.addItem(18, "Новое окно", -1, null, true);
                    // Item 23 needs a VIEW_NORMAL or VIEW_FULL subtype; items 1005, 21 and 46 need
                    // the MENU_WINDOW type.
                    BrowserUi.subMenu.addItem(23, "Откр. в фон. окне", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL || BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL);
                    BrowserUi.subMenu.addItem(1005, "Новое окно", -1, null, BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW);
                    BrowserUi.subMenu.addItem(20, "Перекл. окно", -1, null, true);
                    BrowserUi.subMenu.addItem(21, "Закрыть окно", -1, null, BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW);
                    // Item 46 carries toolMenu as its fourth argument, and the toolMenu branch
                    // below fills in three entries when itemId 46 opens.
                    BrowserUi.subMenu.addItem(46, "Размер шрифта", -1, BrowserUi.toolMenu, BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW);
                    return;
                }
                if (itemId == 1003) {
                    BrowserUi.subMenu.addItem(24, "Открыть ссылку", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL));
                    BrowserUi.subMenu.addItem(25, "Сохранить файл", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL));
                    // Item 26 needs VIEW_FULL alone, while items 24 and 25 also accept
                    // VIEW_NORMAL.
                    BrowserUi.subMenu.addItem(26, "Сохранить изобр.", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL));
                    return;
                }
                if (itemId == 1004) {
                    // Item 22's flag comes from the first matching menu type. History or bookmarks
                    // need VIEW_WIDE; tools is always false; downloads need SUBTYPE_ALT or
                    // SUBTYPE_EXTRA; main, window or file need the window type or VIEW_NORMAL; any
                    // other type is true.
                    if (BrowserUi.getMenuType() == BrowserUi.MENU_HISTORY || BrowserUi.getMenuType() == BrowserUi.MENU_BOOKMARKS) {
                        BrowserUi.subMenu.addItem(22, "Быстрое меню", -1, null, BrowserUi.VIEW_WIDE == BrowserUi.getMenuSubtype());
                    } else if (BrowserUi.getMenuType() == BrowserUi.MENU_TOOLS) {
                        BrowserUi.subMenu.addItem(22, "Быстрое меню", -1, null, false);
                    } else if (BrowserUi.getMenuType() == BrowserUi.MENU_DOWNLOADS) {
                        BrowserUi.subMenu.addItem(22, "Быстрое меню", -1, null, (BrowserUi.SUBTYPE_ALT == BrowserUi.getMenuSubtype()) || (BrowserUi.SUBTYPE_EXTRA == BrowserUi.getMenuSubtype()));
                    } else if (BrowserUi.getMenuType() == BrowserUi.MENU_MAIN || BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW || BrowserUi.getMenuType() == BrowserUi.MENU_FILE) {
                        BrowserUi.subMenu.addItem(22, "Быстрое меню", -1, null, (BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW) || (BrowserUi.VIEW_NORMAL == BrowserUi.getMenuSubtype()));
                    } else {
                        BrowserUi.subMenu.addItem(22, "Быстрое меню", -1, null, true);
                    }
                    BrowserUi.subMenu.addItem(27, "Доб. закладку", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_MAX) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_COMPACT));
                    // Item 37 also needs BrowserSettings.initialDefaultIndex to be anything but 3.
                    BrowserUi.subMenu.addItem(37, "Суточные часы", -1, null, (BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW) && (3 != BrowserSettings.initialDefaultIndex));
                    BrowserUi.subMenu.addItem(35, "Свойства стр.", -1, null, (BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW));
                    // Item 28 links to toolMenu only in the window menu type; elsewhere its
                    // sub-menu argument is null.
                    BrowserUi.subMenu.addItem(28, "Отправ. ссылку", -1, (BrowserUi.getMenuType() == BrowserUi.MENU_WINDOW ? BrowserUi.toolMenu : null), (BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_MAX) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL));
                    return;
                }
                // Entries 27 and 1012 are always true, and the other four need VIEW_WIDE. The test
                // needs both itemId 14 and the bookmarks type, so item 14 under another type falls
                // through to the final return.
                if (itemId == 14 && BrowserUi.getMenuType() == BrowserUi.MENU_BOOKMARKS) {
                    BrowserUi.subMenu.addItem(41, "Изменить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(27, "Добавить", -1, null, true);
                    BrowserUi.subMenu.addItem(36, "Удалить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(42, "Удалить все", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(1011, "Экспорт", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(1012, "Импорт", -1, null, true);
                    return;
                }
                if (itemId == 15 && BrowserUi.getMenuType() == BrowserUi.MENU_HISTORY) {
                    BrowserUi.subMenu.addItem(27, "Доб. закладку", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(36, "Удалить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    BrowserUi.subMenu.addItem(42, "Удалить все", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.VIEW_WIDE);
                    return;
                }
                if (itemId == 16 && BrowserUi.getMenuType() == BrowserUi.MENU_DOWNLOADS) {
                    // Two subtype pairs add the same group each. Under ALT/LARGE the flags are
                    // true only for SUBTYPE_ALT, so LARGE gets every entry false; EXTRA/SMALL
                    // works the same way with SUBTYPE_EXTRA.
                    if (BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT || BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_LARGE) {
                        BrowserUi.subMenu.addItem(1016, "1134Начало", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        BrowserUi.subMenu.addItem(1017, "1141Подвески", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        BrowserUi.subMenu.addItem(43, "Перезагрузить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        BrowserUi.subMenu.addItem(36, "Удалить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        BrowserUi.subMenu.addItem(42, "Удалить все", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        BrowserUi.subMenu.addItem(45, "Инфо", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_ALT);
                        return;
                    } else if (BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA || BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_SMALL) {
                        BrowserUi.subMenu.addItem(1020, "Открыть", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        BrowserUi.subMenu.addItem(36, "Удалить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        BrowserUi.subMenu.addItem(42, "Удалить все", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        BrowserUi.subMenu.addItem(43, "Перезагрузить", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        BrowserUi.subMenu.addItem(44, "Файл. система", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        BrowserUi.subMenu.addItem(45, "Инфо", -1, null, BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_EXTRA);
                        return;
                    }
                    // Any other downloads subtype adds nothing.
                    return;
                }
                if (itemId == 1021 && BrowserUi.getMenuType() == BrowserUi.MENU_TOOLS) {
                    // All four tools entries are always true.
                    BrowserUi.subMenu.addItem(1022, "Очистить", -1, null, true);
                    BrowserUi.subMenu.addItem(1023, "Очистить все", -1, null, true);
                    BrowserUi.subMenu.addItem(1024, "Восстанов. настр.", -1, null, true);
                    BrowserUi.subMenu.addItem(1025, "Отм. изменения", -1, null, true);
                    return;
                }
                return;
            }
            
            if (source == BrowserUi.subMenu && target == BrowserUi.toolMenu) {
                // toolMenu is filled for subMenu items 1012, 46 and 28, and the anchor is applied
                // first here as well.
                BrowserUi.toolMenu.applyAnchor();
                if (itemId == 1012) {
                    BrowserUi.toolMenu.addItem(1013, "Копир. закладку", -1, null, true);
                    BrowserUi.toolMenu.addItem(1015, "UC браузер", -1, null, true);
                    return;
                }
                
                if (itemId == 46) {
                    // The entry whose index equals homeMode is flagged false; for example,
                    // homeMode 1 makes 48 false and 47 and 49 true, and a homeMode outside 0 to 2
                    // leaves all three true.
                    BrowserUi.toolMenu.addItem(47, "Большой", -1, null, BrowserSettings.homeMode != 0);
                    BrowserUi.toolMenu.addItem(48, "Средний", -1, null, BrowserSettings.homeMode != 1);
                    BrowserUi.toolMenu.addItem(49, "Маленький", -1, null, BrowserSettings.homeMode != 2);
                    return;
                }
                
                if (itemId == 28) {
                    // Item 50 accepts four subtypes; item 51 accepts only VIEW_NORMAL and
                    // VIEW_FULL.
                    BrowserUi.toolMenu.addItem(50, "Адрес страницы", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_COMPACT) || (BrowserUi.getMenuSubtype() == BrowserUi.SUBTYPE_MAX));
                    BrowserUi.toolMenu.addItem(51, "Текущую ссылку", -1, null, (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_NORMAL) || (BrowserUi.getMenuSubtype() == BrowserUi.VIEW_FULL));
                    return;
                }
                
                return;
            }
        }
    }
}
