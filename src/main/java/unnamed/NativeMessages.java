package unnamed;

import java.util.Map;

/**
 * Being abstract, the class cannot be instantiated, and all access goes through the static field.
 */
public abstract class NativeMessages {
   // Russian texts for the native message keys
   public static final Map messages;

   static {
      // The length 69 must equal the number of entries created below. Adding an entry without
      // enlarging the array throws ArrayIndexOutOfBoundsException during class initialization,
      // which leaves the class unusable. A larger array leaves its trailing slots null when it is
      // handed to MapFactory.mapOf.
      NativeMessageEntry[] entries = new NativeMessageEntry[69];
      // For the numbered keys, the slot is the key number minus one, so native.message040 sits at
      // entries[39] and native.message062 at entries[61]; the named keys fill slots 62 to 68.
      NativeMessageEntry entry = new NativeMessageEntry("native.message001", "GarlaLin · Связь восстановлена");
      NativeMessageEntry entry1 = new NativeMessageEntry("native.message002", "GarlaLin · Соединение потеряно");
      NativeMessageEntry entry2 = new NativeMessageEntry("native.message003", "Подключение снова отвечает.");
      NativeMessageEntry entry3 = new NativeMessageEntry("native.message004", "Проверка через выбранный профиль не проходит. Откройте GarlaLin.");
      NativeMessageEntry entry4 = new NativeMessageEntry("native.message005", "GarlaLin · Проверка уведомлений");
      NativeMessageEntry entry5 = new NativeMessageEntry("native.message006", "Оповещения о потере и восстановлении связи разрешены.");
      NativeMessageEntry entry6 = new NativeMessageEntry("native.message007", "Состояние связи");
      NativeMessageEntry entry7 = new NativeMessageEntry("native.message008", "Остановлено");
      // A few texts put a lowercase ASCII code and a colon before the Russian wording. message009
      // and message032 hold the same wording with and without the "cancelled: " code, as do
      // message013 and message058, so a change to that wording has to touch both keys.
      NativeMessageEntry entry8 = new NativeMessageEntry("native.message009", "cancelled: Подключение остановлено");
      NativeMessageEntry entry9 = new NativeMessageEntry("native.message010", "engine_stopped: Сетевой процесс завершён");
      // The leading space belongs to the stored text and has to stay when the wording is edited.
      NativeMessageEntry entry10 = new NativeMessageEntry("native.message011", " Сетевой процесс остановлен.");
      NativeMessageEntry entry11 = new NativeMessageEntry("native.message012", "Не удалось связаться с сетевой службой");
      NativeMessageEntry entry12 = new NativeMessageEntry("native.message013", "cancelled: Подключение остановлено пользователем");
      NativeMessageEntry entry13 = new NativeMessageEntry("native.message014", "activity_closed: Окно приложения закрыто");
      // This text starts with a line break and ends with a colon and a space, so it is kept as a
      // fragment rather than a full sentence.
      NativeMessageEntry entry14 = new NativeMessageEntry("native.message015", "\nПричина: ");
      NativeMessageEntry entry15 = new NativeMessageEntry("native.message016", "[скрыто]");
      NativeMessageEntry entry16 = new NativeMessageEntry("native.message017", "[ключ скрыт]");
      // Bearer is the HTTP authorization scheme word, so it stays in Latin letters in front of the
      // masked part.
      NativeMessageEntry entry17 = new NativeMessageEntry("native.message018", "Bearer [скрыто]");
      NativeMessageEntry entry18 = new NativeMessageEntry("native.message019", "[адрес скрыт]");
      NativeMessageEntry entry19 = new NativeMessageEntry("native.message020", "Подготовка");
      NativeMessageEntry entry20 = new NativeMessageEntry("native.message021", "busy: Подключение уже запускается или активно");
      NativeMessageEntry entry21 = new NativeMessageEntry("native.message022", "Проверка соединения");
      NativeMessageEntry entry22 = new NativeMessageEntry("native.message023", "busy: Сначала отключитесь");
      NativeMessageEntry entry23 = new NativeMessageEntry("native.message024", "unknown_command: Неизвестная команда сетевого модуля");
      NativeMessageEntry entry24 = new NativeMessageEntry("native.message025", "Команда сетевого модуля");
      NativeMessageEntry entry25 = new NativeMessageEntry("native.message026", "Подключение");
      NativeMessageEntry entry26 = new NativeMessageEntry("native.message027", "Отключить");
      NativeMessageEntry entry27 = new NativeMessageEntry("native.message028", "Подключение работает");
      NativeMessageEntry entry28 = new NativeMessageEntry("native.message029", "Подготовка подключения…");
      NativeMessageEntry entry29 = new NativeMessageEntry("native.message030", "Восстановление сохранённого подключения");
      NativeMessageEntry entry30 = new NativeMessageEntry("native.message031", "Создание сетевого интерфейса");
      NativeMessageEntry entry31 = new NativeMessageEntry("native.message032", "Подключение остановлено");
      NativeMessageEntry entry32 = new NativeMessageEntry("native.message033", "Не удалось создать сетевой интерфейс");
      NativeMessageEntry entry33 = new NativeMessageEntry("native.message034", "Запуск сетевого движка");
      NativeMessageEntry entry34 = new NativeMessageEntry("native.message035", "Сохранение конфигурации в системном хранилище");
      NativeMessageEntry entry35 = new NativeMessageEntry("native.message036", "Соединение запущено");
      NativeMessageEntry entry36 = new NativeMessageEntry("native.message037", "Проверяем соединение…");
      NativeMessageEntry entry37 = new NativeMessageEntry("native.message038", "Ошибка запуска");
      NativeMessageEntry entry38 = new NativeMessageEntry("native.message039", "Ошибка подключения · трафик заблокирован");
      NativeMessageEntry entry39 = new NativeMessageEntry("native.message040", "Нет конфигурации подключения");
      NativeMessageEntry entry40 = new NativeMessageEntry("native.message041", "Автоматическое восстановление соединения");
      NativeMessageEntry entry41 = new NativeMessageEntry("native.message042", "Фоновая проверка соединения");
      NativeMessageEntry entry42 = new NativeMessageEntry("native.message043", "Подключено · сервер доступен");
      NativeMessageEntry entry43 = new NativeMessageEntry("native.message044", "Нет ответа · ожидаем повтор подключения");
      NativeMessageEntry entry44 = new NativeMessageEntry("native.message045", "Сервер не отвечает · повтор отключён");
      NativeMessageEntry entry45 = new NativeMessageEntry("native.message046", "Восстанавливаем соединение…");
      NativeMessageEntry entry46 = new NativeMessageEntry("native.message047", "Соединение восстановлено");
      NativeMessageEntry entry47 = new NativeMessageEntry("native.message048", "Ожидание повторного подключения");
      NativeMessageEntry entry48 = new NativeMessageEntry("native.message049", "Не удалось восстановить соединение");
      NativeMessageEntry entry49 = new NativeMessageEntry("native.message050", "Восстановление после смены сети");
      NativeMessageEntry entry50 = new NativeMessageEntry("native.message051", "Проверка ключа");
      NativeMessageEntry entry51 = new NativeMessageEntry("native.message052", "Запуск проверки ключа");
      NativeMessageEntry entry52 = new NativeMessageEntry("native.message053", "Закрытие интерфейса");
      NativeMessageEntry entry53 = new NativeMessageEntry("native.message054", "Чтение прежнего хранилища");
      NativeMessageEntry entry54 = new NativeMessageEntry("native.message055", "Настройка уведомлений");
      NativeMessageEntry entry55 = new NativeMessageEntry("native.message056", "Разрешение на уведомления уже запрошено");
      NativeMessageEntry entry56 = new NativeMessageEntry("native.message057", "Разрешение на подключение уже запрошено");
      NativeMessageEntry entry57 = new NativeMessageEntry("native.message058", "Подключение остановлено пользователем");
      NativeMessageEntry entry58 = new NativeMessageEntry("native.message059", "Список приложений");
      NativeMessageEntry entry59 = new NativeMessageEntry("native.message060", "Разрешение на подключение не предоставлено");
      NativeMessageEntry entry60 = new NativeMessageEntry("native.message061", "Запрос уведомлений закрыт");
      NativeMessageEntry entry61 = new NativeMessageEntry("native.message062", "Нужна проверка");
      NativeMessageEntry entry62 = new NativeMessageEntry("native.castSharedUid", "Нельзя исключить отдельно: используется общий или системный процесс.");
      NativeMessageEntry entry63 = new NativeMessageEntry(
         "native.castLockdown", "Android блокирует соединения без VPN. Он не разрешает приложениям-исключениям обычную сеть. Изменить это можно только в системных настройках VPN."
      );
      NativeMessageEntry entry64 = new NativeMessageEntry("native.castListFailed", "Не удалось загрузить приложения. Повторите попытку.");
      NativeMessageEntry entry65 = new NativeMessageEntry("native.castNoApps", "Выберите приложения, установленные на этом устройстве.");
      NativeMessageEntry entry66 = new NativeMessageEntry("native.notificationConnected", "В сети");
      NativeMessageEntry entry67 = new NativeMessageEntry("native.notificationDisconnected", "Выкл.");
      NativeMessageEntry entry68 = new NativeMessageEntry("native.notificationProblem", "Ошибка");
      // Each slot from 0 to 68 is assigned exactly once, and no key occurs twice.
      entries[0] = entry;
      entries[1] = entry1;
      entries[2] = entry2;
      entries[3] = entry3;
      entries[4] = entry4;
      entries[5] = entry5;
      entries[6] = entry6;
      entries[7] = entry7;
      entries[8] = entry8;
      entries[9] = entry9;
      entries[10] = entry10;
      entries[11] = entry11;
      entries[12] = entry12;
      entries[13] = entry13;
      entries[14] = entry14;
      entries[15] = entry15;
      entries[16] = entry16;
      entries[17] = entry17;
      entries[18] = entry18;
      entries[19] = entry19;
      entries[20] = entry20;
      entries[21] = entry21;
      entries[22] = entry22;
      entries[23] = entry23;
      entries[24] = entry24;
      entries[25] = entry25;
      entries[26] = entry26;
      entries[27] = entry27;
      entries[28] = entry28;
      entries[29] = entry29;
      entries[30] = entry30;
      entries[31] = entry31;
      entries[32] = entry32;
      entries[33] = entry33;
      entries[34] = entry34;
      entries[35] = entry35;
      entries[36] = entry36;
      entries[37] = entry37;
      entries[38] = entry38;
      entries[39] = entry39;
      entries[40] = entry40;
      entries[41] = entry41;
      entries[42] = entry42;
      entries[43] = entry43;
      entries[44] = entry44;
      entries[45] = entry45;
      entries[46] = entry46;
      entries[47] = entry47;
      entries[48] = entry48;
      entries[49] = entry49;
      entries[50] = entry50;
      entries[51] = entry51;
      entries[52] = entry52;
      entries[53] = entry53;
      entries[54] = entry54;
      entries[55] = entry55;
      entries[56] = entry56;
      entries[57] = entry57;
      entries[58] = entry58;
      entries[59] = entry59;
      entries[60] = entry60;
      entries[61] = entry61;
      entries[62] = entry62;
      entries[63] = entry63;
      entries[64] = entry64;
      entries[65] = entry65;
      entries[66] = entry66;
      entries[67] = entry67;
      entries[68] = entry68;
      // Built once during static initialization and never reassigned; because the Map type is raw,
      // a lookup returns Object.
      messages = MapFactory.mapOf(entries);
   }
}
