/*
 * NetworkService is a lazily created singleton. Every public method wraps its work in a Call that
 * is passed to call(), which runs it on a cached thread pool and posts the value or the error
 * message to the main looper. post() builds the form body, unwraps the server's envelope, and
 * throws on a non-ok answer, so every server error arrives at the listener's onError. postForList
 * turns the data into model lists with Gson. The download methods also write ActiveAndroid rows on
 * the worker thread before the listener hears of it.
 */
package com.melnebex.hseq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.models.setting.HRSetting;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * The app's calls to the HSEQ reports server that return data for the screens: news, info pages,
 * broadcasts, documents, SHA plans, checks, the profile, push registration and file uploads.
 * Each call posts a form to backend.php?r=report/api/NAME on a worker thread; the server answers
 * {"ret":"ok","data":...} or {"ret":"error","msg":...}, and the listener is called on the main
 * thread.
 */
public class NetworkService {

	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from making
	 * two instances.
	 */
	private static NetworkService instance;

	/**
	 * Each call gets its own thread, and idle threads are reused. Calls run concurrently with no
	 * order between them.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Callbacks are posted here so that listeners run on the main thread and may touch views.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Gson gson = new Gson();

	public static synchronized NetworkService getInstance() {
		if (instance == null) {
			instance = new NetworkService();
		}
		return instance;
	}

	/**
	 * Listener methods run on the main thread. For a call made with a failure handler, exactly one
	 * of onSuccess or onError runs.
	 */
	public interface OnSettingListener {
		void onSuccess(HRSetting setting);
		void onError(String message);
	}

	public interface OnInfoTextDownloadedListener {
		void onSuccess();
		void onError(String message);
	}

	public interface OnInfopagesDownloadedListener {
		void onSuccess(List<Infopage> infopages);
		void onError(String message);
	}

	public interface OnEventsDownloadedListener {
		void onSuccess(List<Event> events);
		void onError(String message);
	}

	public interface OnPhotogalleryDownloadedListener {
		void onSuccess(String result);
		void onError(String message);
	}

	/**
	 * Gets no error callback: trackRead passes no failure handler, so a failed call is dropped.
	 */
	public interface TrackReadListener {
		void onSuccess();
	}

	public interface OnBroadcastingListener {
		void onSuccess(List<Broadcasting> broadcastings);
		void onError(String message);
	}

	public interface OnDocumentListListener {
		void onSuccess(List<Document> documents);
		void onError(String message);
	}

	public interface OnSHAListListener {
		void onSuccess(List<SHA> list);
		void onError(String message);
	}

	public interface OnCheckListListener {
		void onSuccess(List<CheckList> checkLists);
		void onError(String message);
	}

	/**
	 * uploadCheck reports through onUploadSuccess and deleteCheck through onDeleteSuccess; both
	 * report failures through onError.
	 */
	public interface OnCheckListener {
		void onUploadSuccess(CheckReturn result);
		void onDeleteSuccess(CheckReturn result);
		void onError(String message);
	}

	public interface OnUploadFilesListener {
		void onSuccess(String result);
		void onError(String message);
	}

	/** A call's work on the worker thread; it returns what the main thread hands on. */
	private interface Call<T> {
		T run() throws Exception;
	}

	private interface Result<T> {
		void onSuccess(T value);
	}

	private interface Failure {
		void onError(String message);
	}

	/**
	 * Runs the work on the pool. A message-less exception falls back to toString, e.g.
	 * "java.lang.NullPointerException". With a null failure handler, errors go nowhere. Only
	 * Exception is caught, not Error.
	 */
	private <T> void call(final Call<T> call, final Result<T> result, final Failure failure) {
		executor.execute(() -> {
			try {
				T value = call.run();
				mainHandler.post(() -> result.onSuccess(value));
			} catch (Exception e) {
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				if (failure != null) {
					mainHandler.post(() -> failure.onError(message));
				}
			}
		});
	}

	/** Posts the name=value pairs (uid and subuid added) and returns the answer's data. */
	private JsonElement post(Context context, String api, String... params) throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		StringBuilder body = new StringBuilder();
		body.append("uid=").append(URLEncoder.encode(AppConfiguration.getUserId(context), "UTF-8"));
		String subuid = sph.getValue(SharedPreferencesHelper.USER_SUBUID);
		body.append("&subuid=").append(URLEncoder.encode(subuid == null ? "" : subuid, "UTF-8"));
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		String answer = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN
				+ "backend.php?r=report/api/" + api + "&uid=" + AppConfiguration.getUserId(context), body.toString());
		// An answer that is not a JSON object makes the parser throw, which also ends in onError.
		JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
		// A missing ret or any ret other than "ok" throws with the server's msg, or with the whole
		// answer text when there is no msg.
		if (!json.has("ret") || !"ok".equals(json.get("ret").getAsString())) {
			throw new Exception(json.has("msg") ? json.get("msg").getAsString() : answer);
		}
		// Gson's JsonObject.get gives null when data is absent, so callers must handle null.
		return json.get("data");
	}

	/**
	 * Missing or JSON-null data becomes an empty list rather than null.
	 */
	private <T> List<T> postForList(Context context, Type type, String api, String... params) throws Exception {
		JsonElement data = post(context, api, params);
		if (data == null || data.isJsonNull()) {
			return new ArrayList<T>();
		}
		return gson.fromJson(data, type);
	}

	/**
	 * Falls back to AppConfiguration.DEFAULT_LANG when no language has been stored.
	 */
	private static String language(Context context) {
		String language = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
		return StringUtils.isEmpty(language) ? AppConfiguration.DEFAULT_LANG : language;
	}

	/**
	 * The country is stored as an int and sent as its decimal text.
	 */
	private static String country(Context context) {
		return String.valueOf(new SharedPreferencesHelper(context).getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT));
	}

	/**
	 * Gives null for a missing key or JSON null; otherwise getAsString, so a number 12 becomes
	 * "12".
	 */
	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** Sends this install's push player id for the user; the server keeps it for its pushes. */
	public void sendCustomerInfo(final OnSettingListener listener, final Context context, final HRSetting setting,
			final String type, final String oldPlayerId) {
		// When OneSignal has no user id yet, the call ends in onError before the server is asked.
		call(() -> {
			OSDeviceState state = OneSignal.getDeviceState();
			if (state == null || state.getUserId() == null) {
				throw new Exception("No push id on this device");
			}
			post(context, "sendCustomerInfo", "type", type, "player_id", state.getUserId(),
					"old_player_id", oldPlayerId);
			// The listener gets the passed setting, or a fresh HRSetting when null, not anything
			// read from the answer.
			return setting != null ? setting : new HRSetting();
		}, listener::onSuccess, listener::onError);
	}

	/** Saves the user's names and e-mail on the server. */
	public void sendProfile(final OnSettingListener listener, final Context context, final Member member) {
		call(() -> {
			post(context, "sendProfile", "first_name", member.getFirst_name(), "last_name", member.getLast_name(),
					"your_email", member.getYour_email());
			// Built locally from the sent values; the answer's data is not read.
			HRSetting setting = new HRSetting();
			setting.setFirstName(member.getFirst_name());
			setting.setLastName(member.getLast_name());
			setting.setYourEmail(member.getYour_email());
			return setting;
		}, listener::onSuccess, listener::onError);
	}

	/** Registers the device for the pushes of the chosen country. */
	public void registerDeviceForPush(final Context context) {
		// There is no listener and no failure handler, so both the result and any error are
		// dropped.
		call(() -> {
			OSDeviceState state = OneSignal.getDeviceState();
			post(context, "registerDevice", "player_id", state == null ? "" : state.getUserId(),
					"country", country(context), "language", language(context));
			return null;
		}, value -> { }, null);
	}

	/** Replaces the stored info texts ({language, content} rows) with the server's. */
	public void downloadInfotext(final Context context, final OnInfoTextDownloadedListener listener) {
		call(() -> {
			List<Infotext> texts = postForList(context, new TypeToken<List<Infotext>>() {}.getType(), "getInfotext");
			// The delete runs only after the download and parse succeeded, so a failed call leaves
			// the old texts in place.
			new Delete().from(Infotext.class).execute();
			for (Infotext text : texts) {
				Infotext row = new Infotext();
				row.language = text.language;
				row.content = text.content;
				row.save();
			}
			return null;
		}, value -> listener.onSuccess(), listener::onError);
	}

	/**
	 * Stores the country's info pages: new ones are added and known ones updated (their read and
	 * sent marks kept); pages the server no longer has are removed.
	 */
	public void downloadInfopages(final Date since, final int max, final OnInfopagesDownloadedListener listener,
			final Context context) {
		call(() -> {
			JsonArray pages = post(context, "getInfopages", "country", country(context), "max",
					String.valueOf(max)).getAsJsonArray();
			List<Infopage> stored = new ArrayList<Infopage>();
			List<String> ids = new ArrayList<String>();
			for (JsonElement e : pages) {
				JsonObject o = e.getAsJsonObject();
				String id = text(o, "id");
				// Known pages are looked up by infopageId and updated in place, so their other
				// columns keep their values.
				Infopage page = new Select().from(Infopage.class).where("infopageId = ?", id).executeSingle();
				if (page == null) {
					page = new Infopage();
					page.infopageId = id;
				}
				// sort, title and content must be present. A missing one throws, so the call ends
				// in onError after the pages before it were already saved.
				page.sort = o.get("sort").getAsInt();
				// title and content are stored as their raw JSON text (toString of the element),
				// not as parsed strings.
				page.titles = o.get("title").toString();
				page.contents = o.get("content").toString();
				page.photoThumb = text(o, "photo_thumb");
				page.photoOriginal = text(o, "photo_original");
				page.save();
				stored.add(page);
				ids.add(id);
			}
			// Every stored page whose id was not in this answer is deleted. An empty answer
			// therefore deletes all pages, and so do pages left out by max.
			for (Infopage page : new Select().from(Infopage.class).<Infopage>execute()) {
				if (!ids.contains(page.infopageId)) {
					page.delete();
				}
			}
			// Returns the saved pages in the server's order.
			return stored;
		}, listener::onSuccess, listener::onError);
	}

	public void trackInfopageRead(final Context context, final String infopageId, final TrackReadListener listener) {
		trackRead(context, "trackInfopageRead", infopageId, listener);
	}

	public void trackNewsRead(final Context context, final String eventId, final TrackReadListener listener) {
		trackRead(context, "trackNewsRead", eventId, listener);
	}

	/**
	 * Fire and forget: the server's data is ignored and errors are dropped.
	 */
	private void trackRead(final Context context, final String api, final String id, final TrackReadListener listener) {
		call(() -> {
			post(context, api, "id", id);
			return null;
		}, value -> listener.onSuccess(), null);
	}

	/** Stores the country's news: new items are added and known ones updated (read marks kept). */
	public void downloadEvents(final Date since, final int max, final OnEventsDownloadedListener listener,
			final Context context) {
		call(() -> {
			JsonArray items = post(context, "getEvents", "country", country(context), "max",
					String.valueOf(max)).getAsJsonArray();
			List<Event> stored = new ArrayList<Event>();
			// The news screen asks twice when it opens: one download stores at a time.
			synchronized (Event.class) {
				for (JsonElement e : items) {
					JsonObject o = e.getAsJsonObject();
					String id = text(o, "id");
					Event event = new Select().from(Event.class).where("eventId = ?", id).executeSingle();
					if (event == null) {
						event = new Event();
						event.eventId = id;
					}
					// start_date is in epoch seconds; times 1000 gives milliseconds, e.g. 60
					// becomes 60000.
					event.startDate = new Date(o.get("start_date").getAsLong() * 1000L);
					event.titles = o.get("title").toString();
					event.contents = o.get("content").toString();
					event.photoThumb = text(o, "photo_thumb");
					event.photoOriginal = text(o, "photo_original");
					event.photoDevice = text(o, "photo_device");
					event.photogalleryId = text(o, "photogallery_id");
					event.save();
					stored.add(event);
				}
			}
			return stored;
		}, listener::onSuccess, listener::onError);
	}

	/** Stores the photos of one gallery in place of those stored before. */
	public void downloadPhotogallery(final OnPhotogalleryDownloadedListener listener, final Context context,
			final String photogalleryId) {
		call(() -> {
			JsonArray photos = post(context, "getPhotogallery", "id", photogalleryId).getAsJsonArray();
			// Only this gallery's rows are replaced; other galleries stay. The listener gets the
			// raw JSON array text.
			new Delete().from(Photo.class).where("photogalleryId = ?", photogalleryId).execute();
			for (JsonElement e : photos) {
				JsonObject o = e.getAsJsonObject();
				Photo photo = new Photo();
				photo.photoId = text(o, "id");
				photo.photogalleryId = photogalleryId;
				photo.title = text(o, "title");
				photo.originalUrl = text(o, "original_url");
				photo.deviceUrl = text(o, "device_url");
				// creation_date is also in epoch seconds.
				photo.creationDate = new Date(o.get("creation_date").getAsLong() * 1000L);
				photo.save();
			}
			return photos.toString();
		}, listener::onSuccess, listener::onError);
	}

	private void broadcastings(final Context context, final OnBroadcastingListener listener, final String api,
			final String... params) {
		// The type token carries the element type that Gson needs to build List<Broadcasting>.
		call(() -> postForList(context, new TypeToken<List<Broadcasting>>() {}.getType(), api, params),
				listener::onSuccess, listener::onError);
	}

	/** One page of the user's broadcasts, newest first; page counts from 0. */
	public void getBroadcastingList(OnBroadcastingListener listener, Context context, int page, int pageSize) {
		// page and pageSize go as decimal text.
		broadcastings(context, listener, "getBroadcastingList", "page", String.valueOf(page), "pageSize",
				String.valueOf(pageSize));
	}

	public void getBroadcasting(OnBroadcastingListener listener, Context context, String broadcastingId) {
		broadcastings(context, listener, "getBroadcasting", "id", broadcastingId);
	}

	private void documents(final Context context, final OnDocumentListListener listener, final String api,
			final String... params) {
		call(() -> postForList(context, new TypeToken<List<Document>>() {}.getType(), api, params),
				listener::onSuccess, listener::onError);
	}

	public void setBroadcastingRead(OnDocumentListListener listener, Context context, String broadcastingId) {
		documents(context, listener, "setBroadcastingRead", "id", broadcastingId);
	}

	/** One page of the documents that match the filter's title, content, category and type. */
	public void getDocumentList(OnDocumentListListener listener, Context context, int page, Document filter) {
		// Null filter fields are sent as empty values.
		documents(context, listener, "getDocumentList", "page", String.valueOf(page), "title", filter.getTitle(),
				"content", filter.getContent(), "category", filter.getCategory(), "document_type",
				filter.getDocument_type());
	}

	public void getDocument(OnDocumentListListener listener, Context context, String documentId) {
		documents(context, listener, "getDocument", "id", documentId);
	}

	public void setDocumentRead(OnDocumentListListener listener, Context context, String documentId) {
		documents(context, listener, "setDocumentRead", "id", documentId);
	}

	private void shas(final Context context, final OnSHAListListener listener, final String api,
			final String... params) {
		call(() -> postForList(context, new TypeToken<List<SHA>>() {}.getType(), api, params),
				listener::onSuccess, listener::onError);
	}

	public void getSHAList(OnSHAListListener listener, Context context, int page) {
		shas(context, listener, "getSHAList", "page", String.valueOf(page));
	}

	public void getSHA(OnSHAListListener listener, Context context, String shaId, String createDate) {
		shas(context, listener, "getSHA", "id", shaId, "create_date", createDate);
	}

	/** The user's checks with their stints; the list is also kept under SETTING_CHECKLIST. */
	public void getCheckList(final OnCheckListListener listener, final Context context) {
		call(() -> {
			JsonElement data = post(context, "getCheckList");
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
			// The raw data text is committed before parsing, so the stored copy matches what the
			// listener gets. Null data throws here and ends in onError, since this call does not
			// use postForList.
			sph.putValue(SharedPreferencesHelper.SETTING_CHECKLIST, data.toString());
			sph.commit();
			return gson.fromJson(data, new TypeToken<List<CheckList>>() {}.getType());
		}, listener::onSuccess, listener::onError);
	}

	/**
	 * Creates the check when it has no id yet, then checks in when the stint has no check-in
	 * time, else checks out.
	 */
	public void uploadCheck(final Check check, final CheckItem item, final OnCheckListener listener,
			final Context context) {
		call(() -> {
			// Both objects are sent as JSON text in form fields. Gson writes all non-transient
			// fields, so CheckItem's screen-only edit and index go along too.
			JsonElement data = post(context, "uploadCheck", "check", gson.toJson(check), "inout",
					gson.toJson(item));
			return gson.fromJson(data, CheckReturn.class);
		}, listener::onUploadSuccess, listener::onError);
	}

	/** Deletes one stint of the check on the server. */
	public void deleteCheck(final Check check, final CheckItem item, final OnCheckListener listener,
			final Context context) {
		call(() -> {
			// Only the two ids are sent, not the whole check.
			JsonElement data = post(context, "deleteCheck", "check_id", check.getId(), "inout_id", item.getId());
			return gson.fromJson(data, CheckReturn.class);
		}, listener::onDeleteSuccess, listener::onError);
	}

	/**
	 * Uploads the files one by one to upload.php for the report; files that are not there are
	 * skipped. The result is the server's answer to the last upload.
	 */
	public void uploadFiles(final List<String> paths, final Context context, final String reportId,
			final String report, final String subReport, final OnUploadFilesListener listener) {
		call(() -> {
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
			String result = "";
			int n = 0;
			// An exception on any file stops the loop, and uploads already done stay done.
			for (String path : paths) {
				File file = new File(path);
				if (!file.exists()) {
					continue;
				}
				// n counts only existing files, so the names have no gaps. E.g. report "r",
				// reportId "5", subReport "2" and the second existing file a.jpg give
				// "r_5_2_2_a.jpg".
				n++;
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[] { "uid", AppConfiguration.getUserId(context) });
				params.add(new String[] { "subuid", sph.getValue(SharedPreferencesHelper.USER_SUBUID) });
				params.add(new String[] { "id", reportId });
				params.add(new String[] { "report", report });
				params.add(new String[] { "sub_report", subReport });
				String name = report + "_" + reportId + "_" + subReport + "_" + n + "_" + file.getName();
				// Each file is read whole into memory as a byte array before it is uploaded.
				result = new HttpsURLConnectionHelper().uploadFile(
						CommonUtil.inputStream2Byte(new FileInputStream(file)), name, params, "filename");
			}
			// Stays "" when no path exists, and the listener then gets "".
			return result;
		}, listener::onSuccess, listener::onError);
	}
}
