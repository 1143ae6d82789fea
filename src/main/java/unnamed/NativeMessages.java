package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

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
      // handed to MapsKt.mapOf.
      Pair[] entries = new Pair[69];
      // For the numbered keys, the slot is the key number minus one, so native.message040 sits at
      // entries[39] and native.message062 at entries[61]; the named keys fill slots 62 to 68.
      Pair entry = new Pair("native.message001", "GarlaLin · Связь восстановлена");
      Pair entry1 = new Pair("native.message002", "GarlaLin · Соединение потеряно");
      Pair entry2 = new Pair("native.message003", "Подключение снова отвечает.");
      Pair entry3 = new Pair("native.message004", "Проверка через выбранный профиль не проходит. Откройте GarlaLin.");
      Pair entry4 = new Pair("native.message005", "GarlaLin · Проверка уведомлений");
      Pair entry5 = new Pair("native.message006", "Оповещения о потере и восстановлении связи разрешены.");
      Pair entry6 = new Pair("native.message007", "Состояние связи");
      Pair entry7 = new Pair("native.message008", "Остановлено");
      // A few texts put a lowercase ASCII code and a colon before the Russian wording. message009
      // and message032 hold the same wording with and without the "cancelled: " code, as do
      // message013 and message058, so a change to that wording has to touch both keys.
      Pair entry8 = new Pair("native.message009", "cancelled: Подключение остановлено");
      Pair entry9 = new Pair("native.message010", "engine_stopped: Сетевой процесс завершён");
      // The leading space belongs to the stored text and has to stay when the wording is edited.
      Pair entry10 = new Pair("native.message011", " Сетевой процесс остановлен.");
      Pair entry11 = new Pair("native.message012", "Не удалось связаться с сетевой службой");
      Pair entry12 = new Pair("native.message013", "cancelled: Подключение остановлено пользователем");
      Pair entry13 = new Pair("native.message014", "activity_closed: Окно приложения закрыто");
      // This text starts with a line break and ends with a colon and a space, so it is kept as a
      // fragment rather than a full sentence.
      Pair entry14 = new Pair("native.message015", "\nПричина: ");
      Pair entry15 = new Pair("native.message016", "[скрыто]");
      Pair entry16 = new Pair("native.message017", "[ключ скрыт]");
      // Bearer is the HTTP authorization scheme word, so it stays in Latin letters in front of the
      // masked part.
      Pair entry17 = new Pair("native.message018", "Bearer [скрыто]");
      Pair entry18 = new Pair("native.message019", "[адрес скрыт]");
      Pair entry19 = new Pair("native.message020", "Подготовка");
      Pair entry20 = new Pair("native.message021", "busy: Подключение уже запускается или активно");
      Pair entry21 = new Pair("native.message022", "Проверка соединения");
      Pair entry22 = new Pair("native.message023", "busy: Сначала отключитесь");
      Pair entry23 = new Pair("native.message024", "unknown_command: Неизвестная команда сетевого модуля");
      Pair entry24 = new Pair("native.message025", "Команда сетевого модуля");
      Pair entry25 = new Pair("native.message026", "Подключение");
      Pair entry26 = new Pair("native.message027", "Отключить");
      Pair entry27 = new Pair("native.message028", "Подключение работает");
      Pair entry28 = new Pair("native.message029", "Подготовка подключения…");
      Pair entry29 = new Pair("native.message030", "Восстановление сохранённого подключения");
      Pair entry30 = new Pair("native.message031", "Создание сетевого интерфейса");
      Pair entry31 = new Pair("native.message032", "Подключение остановлено");
      Pair entry32 = new Pair("native.message033", "Не удалось создать сетевой интерфейс");
      Pair entry33 = new Pair("native.message034", "Запуск сетевого движка");
      Pair entry34 = new Pair("native.message035", "Сохранение конфигурации в системном хранилище");
      Pair entry35 = new Pair("native.message036", "Соединение запущено");
      Pair entry36 = new Pair("native.message037", "Проверяем соединение…");
      Pair entry37 = new Pair("native.message038", "Ошибка запуска");
      Pair entry38 = new Pair("native.message039", "Ошибка подключения · трафик заблокирован");
      Pair entry39 = new Pair("native.message040", "Нет конфигурации подключения");
      Pair entry40 = new Pair("native.message041", "Автоматическое восстановление соединения");
      Pair entry41 = new Pair("native.message042", "Фоновая проверка соединения");
      Pair entry42 = new Pair("native.message043", "Подключено · сервер доступен");
      Pair entry43 = new Pair("native.message044", "Нет ответа · ожидаем повтор подключения");
      Pair entry44 = new Pair("native.message045", "Сервер не отвечает · повтор отключён");
      Pair entry45 = new Pair("native.message046", "Восстанавливаем соединение…");
      Pair entry46 = new Pair("native.message047", "Соединение восстановлено");
      Pair entry47 = new Pair("native.message048", "Ожидание повторного подключения");
      Pair entry48 = new Pair("native.message049", "Не удалось восстановить соединение");
      Pair entry49 = new Pair("native.message050", "Восстановление после смены сети");
      Pair entry50 = new Pair("native.message051", "Проверка ключа");
      Pair entry51 = new Pair("native.message052", "Запуск проверки ключа");
      Pair entry52 = new Pair("native.message053", "Закрытие интерфейса");
      Pair entry53 = new Pair("native.message054", "Чтение прежнего хранилища");
      Pair entry54 = new Pair("native.message055", "Настройка уведомлений");
      Pair entry55 = new Pair("native.message056", "Разрешение на уведомления уже запрошено");
      Pair entry56 = new Pair("native.message057", "Разрешение на подключение уже запрошено");
      Pair entry57 = new Pair("native.message058", "Подключение остановлено пользователем");
      Pair entry58 = new Pair("native.message059", "Список приложений");
      Pair entry59 = new Pair("native.message060", "Разрешение на подключение не предоставлено");
      Pair entry60 = new Pair("native.message061", "Запрос уведомлений закрыт");
      Pair entry61 = new Pair("native.message062", "Нужна проверка");
      Pair entry62 = new Pair("native.castSharedUid", "Нельзя исключить отдельно: используется общий или системный процесс.");
      Pair entry63 = new Pair(
         "native.castLockdown", "Android блокирует соединения без VPN. Он не разрешает приложениям-исключениям обычную сеть. Изменить это можно только в системных настройках VPN."
      );
      Pair entry64 = new Pair("native.castListFailed", "Не удалось загрузить приложения. Повторите попытку.");
      Pair entry65 = new Pair("native.castNoApps", "Выберите приложения, установленные на этом устройстве.");
      Pair entry66 = new Pair("native.notificationConnected", "В сети");
      Pair entry67 = new Pair("native.notificationDisconnected", "Выкл.");
      Pair entry68 = new Pair("native.notificationProblem", "Ошибка");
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
      messages = MapsKt.mapOf(entries);
   }
}
