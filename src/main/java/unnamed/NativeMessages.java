/*
 * Holds a fixed table that maps string keys to Russian user-facing texts: notification titles,
 * connection status lines, error reasons and labels for app-exclusion settings. The table is built
 * once, when the class is first initialized, and is read through one public static field; nothing
 * in this class changes it afterwards.
 */
package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Declared abstract with only static members, so it cannot be instantiated itself and serves as a
 * holder for the shared table. The field uses the raw Map type, so callers get Object values and
 * must cast them to String.
 */
public abstract class NativeMessages {
   // Russian texts for the native message keys
   public static final Map messages;

   static {
      // Kotlin's mapOf with several pairs builds a LinkedHashMap, so iteration follows the listed
      // order, and a repeated key would keep its last value; every key here is distinct. Map.get
      // returns null for any key not listed. Some values start with an English code and a colon,
      // as in "busy: …", before the Russian text. message011 begins with a space and message015
      // with a newline and a "Reason:" label, so both read correctly only when appended to other
      // text. message016 to message019 are bracketed placeholders that stand in for a hidden
      // value, key, bearer token or address.
      messages = MapsKt.mapOf(
            new Pair("native.message001", "GarlaLin · Связь восстановлена"),
            new Pair("native.message002", "GarlaLin · Соединение потеряно"),
            new Pair("native.message003", "Подключение снова отвечает."),
            new Pair("native.message004", "Проверка через выбранный профиль не проходит. Откройте GarlaLin."),
            new Pair("native.message005", "GarlaLin · Проверка уведомлений"),
            new Pair("native.message006", "Оповещения о потере и восстановлении связи разрешены."),
            new Pair("native.message007", "Состояние связи"),
            new Pair("native.message008", "Остановлено"),
            new Pair("native.message009", "cancelled: Подключение остановлено"),
            new Pair("native.message010", "engine_stopped: Сетевой процесс завершён"),
            new Pair("native.message011", " Сетевой процесс остановлен."),
            new Pair("native.message012", "Не удалось связаться с сетевой службой"),
            new Pair("native.message013", "cancelled: Подключение остановлено пользователем"),
            new Pair("native.message014", "activity_closed: Окно приложения закрыто"),
            new Pair("native.message015", "\nПричина: "),
            new Pair("native.message016", "[скрыто]"),
            new Pair("native.message017", "[ключ скрыт]"),
            new Pair("native.message018", "Bearer [скрыто]"),
            new Pair("native.message019", "[адрес скрыт]"),
            new Pair("native.message020", "Подготовка"),
            new Pair("native.message021", "busy: Подключение уже запускается или активно"),
            new Pair("native.message022", "Проверка соединения"),
            new Pair("native.message023", "busy: Сначала отключитесь"),
            new Pair("native.message024", "unknown_command: Неизвестная команда сетевого модуля"),
            new Pair("native.message025", "Команда сетевого модуля"),
            new Pair("native.message026", "Подключение"),
            new Pair("native.message027", "Отключить"),
            new Pair("native.message028", "Подключение работает"),
            new Pair("native.message029", "Подготовка подключения…"),
            new Pair("native.message030", "Восстановление сохранённого подключения"),
            new Pair("native.message031", "Создание сетевого интерфейса"),
            new Pair("native.message032", "Подключение остановлено"),
            new Pair("native.message033", "Не удалось создать сетевой интерфейс"),
            new Pair("native.message034", "Запуск сетевого движка"),
            new Pair("native.message035", "Сохранение конфигурации в системном хранилище"),
            new Pair("native.message036", "Соединение запущено"),
            new Pair("native.message037", "Проверяем соединение…"),
            new Pair("native.message038", "Ошибка запуска"),
            new Pair("native.message039", "Ошибка подключения · трафик заблокирован"),
            new Pair("native.message040", "Нет конфигурации подключения"),
            new Pair("native.message041", "Автоматическое восстановление соединения"),
            new Pair("native.message042", "Фоновая проверка соединения"),
            new Pair("native.message043", "Подключено · сервер доступен"),
            new Pair("native.message044", "Нет ответа · ожидаем повтор подключения"),
            new Pair("native.message045", "Сервер не отвечает · повтор отключён"),
            new Pair("native.message046", "Восстанавливаем соединение…"),
            new Pair("native.message047", "Соединение восстановлено"),
            new Pair("native.message048", "Ожидание повторного подключения"),
            new Pair("native.message049", "Не удалось восстановить соединение"),
            new Pair("native.message050", "Восстановление после смены сети"),
            new Pair("native.message051", "Проверка ключа"),
            new Pair("native.message052", "Запуск проверки ключа"),
            new Pair("native.message053", "Закрытие интерфейса"),
            new Pair("native.message054", "Чтение прежнего хранилища"),
            new Pair("native.message055", "Настройка уведомлений"),
            new Pair("native.message056", "Разрешение на уведомления уже запрошено"),
            new Pair("native.message057", "Разрешение на подключение уже запрошено"),
            new Pair("native.message058", "Подключение остановлено пользователем"),
            new Pair("native.message059", "Список приложений"),
            new Pair("native.message060", "Разрешение на подключение не предоставлено"),
            new Pair("native.message061", "Запрос уведомлений закрыт"),
            new Pair("native.message062", "Нужна проверка"),
            new Pair("native.castSharedUid", "Нельзя исключить отдельно: используется общий или системный процесс."),
            new Pair("native.castLockdown", "Android блокирует соединения без VPN. Он не разрешает приложениям-исключениям обычную сеть. Изменить это можно только в системных настройках VPN."),
            new Pair("native.castListFailed", "Не удалось загрузить приложения. Повторите попытку."),
            new Pair("native.castNoApps", "Выберите приложения, установленные на этом устройстве."),
            new Pair("native.notificationConnected", "В сети"),
            new Pair("native.notificationDisconnected", "Выкл."),
            new Pair("native.notificationProblem", "Ошибка"));
   }
}
