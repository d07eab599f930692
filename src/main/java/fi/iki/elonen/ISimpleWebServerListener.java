package fi.iki.elonen;

/**
 * Callbacks for request, response and upload events. Every method returns void, so an
 * implementation can observe traffic but cannot change how a request is handled.
 */
public interface ISimpleWebServerListener {

    /**
     * Событие получения запроса
     * @param clientAddress ip адрес клиента
     * @param uri запрос
     */
    public void onReceiveRequest(String clientAddress, String method, String uri);

    /**
     * Событие отправки ответа
     * @param status код ответа
     */
    public void onSendResponse(int status, String uri);

    /**
     * Событие начала загрузки файла
     * @param fileName имя файла
     */
    public void onUploadStart(String fileName);

    /**
     * Событие окончания загрузки файла
     * @param fileName имя файла
     */
    public void onUploadFinish(String fileName);

    /**
     * Событие ошибки загрузки файла
     * @param fileName имя файла
     * @param error краткое описание ошибки
     */
    public void onUploadError(String fileName, String error);
}
