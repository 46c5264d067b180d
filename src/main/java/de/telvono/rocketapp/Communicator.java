/*
 * Keeps an in-memory model of map objects (Pokémon, gyms, stops, weather cells, spawn points,
 * nests and scanned cells) fetched from a map server through a MapTranslator chosen by server
 * type. Each poll turns its result into queued add, disappear and change actions. getData builds
 * the raw-data query from the viewport and the RocketApp settings and fetches it through the
 * translator; processdata merges the response with loaddata and re-filters every object. The
 * queued MainAction entries in mainthreadqueue are delivered to the ObjectUpdateListener by
 * runlistenerfunktions. Static helpers handle the backend push token, notification lists, image
 * and page downloads, map-type detection from a page's HTML, and address geocoding.
 */
package de.telvono.rocketapp;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Communicator implements Serializable {
	/**
	 * Replaced by getJSON with the parsed body of the latest-data download.
	 */
	JSONObject appdata;
	/**
	 * Set by getSettings; must hold centerLat and centerLng.
	 */
	JSONObject serverSettings;
	/**
	 * Only its key count is used, by generateeids, so it must be set before that method runs.
	 */
	JSONObject pokemon;
	JSONObject items;
	JSONObject grunts;
	JSONObject moves;
	/**
	 * Millisecond start time of the last successful poll; 0 means no poll has succeeded yet, so no
	 * timestamp parameter is sent.
	 */
	long lastsent = 0;

	/**
	 * Thrown for any unexpected HTTP status in this class and carries no message or status code.
	 */
	public static class Loginexception extends Exception {
	}

	MapTyp mytyp;

	/**
	 * Picks the translator that matches the server type; every data call below goes through api.
	 */
	public Communicator(String mymapurl, MapTyp mytyp) {
		this.mytyp = mytyp;
		this.mymapurl = mymapurl;
		if(mytyp== MapTyp.rm)
			api = new RocketMap(mymapurl);
		else if(mytyp== MapTyp.pmsf)
			api = new PMSF(mymapurl);
	}

	/**
	 * Dereferenced without a null check in runlistenerfunktions, so it must be set before the
	 * queue is drained.
	 */
	ObjectUpdateListener mylistener;

	/**
	 * Current model of all objects; ids are unique here because loaddata looks each id up before
	 * adding.
	 */
	List<MapObject> myobjects = new ArrayList<MapObject>();
	/**
	 * Pending listener actions in FIFO order: type 0 means added, 1 disappeared, 2 changed.
	 */
	List<MainAction> mainthreadqueue = new ArrayList<MainAction>();

	public interface ObjectUpdateListener {
		public void newObjectfound(MapObject found_object);

		public void Obectdisappered(MapObject found_object);

		public void Obectchanged(MapObject found_object);
	}

	MapTranslator api;

	/**
	 * Returns a comma-separated list of one-based ids for every index in 0..pokemon.length()-1
	 * that is absent from pokeids. For example, with four entries in pokemon and pokeids [0, 2],
	 * indices 1 and 3 remain, giving "2,4". If every index is listed, the result is empty.
	 */
	public String generateeids(List<Integer> pokeids) {
		String s = "";
		for (int i = 0; i < pokemon.length(); i++) {
			if (!pokeids.contains(i)) {
				s += (i + 1) + ",";
			}
		}

		// Drops the trailing comma that the loop appends after the last id.
		if (s.length() > 0)
			s = s.substring(0, (s.length() - 1));
		return s;
	}

	/**
	 * The four orig* fields hold the previous poll's viewport corners, sent as
	 * oSwLat/oSwLng/oNeLat/oNeLng; they are 0 before the first successful poll.
	 */
	double orglat;
	double orglon;
	double orglatn;
	double orglonn;
	String language="en";


	String maptitle="RocketApp";
	String mapicon="";

	public String mymapurl = "";

	/**
	 * Polls one viewport. It builds the query, fetches through api, records the poll time and
	 * corners, clears the one-shot "all" flags, then hands the JSON to processdata. If api.getData
	 * throws, none of that state changes, so the next poll repeats the same request context.
	 */
	public void getData(double orgswlat, double orgswlon, double orgnelat,
			double orgnelon, final RocketApp app) throws IOException,
			JSONException, Loginexception {

		if (app.filterpokemon)
			generateeids(app.dexlist);

		// The "all" flags are snapshotted before the request and cleared only after it succeeds,
		// so a failed request leaves them set and the next poll asks for everything again.
		boolean nowallpokemon = app.showallpokemon;
		boolean nowallarenen = app.showallarenen;
		boolean nowallstops = app.showallstops;
		boolean nowallweather = app.showallweather;
		boolean nowallspwans = app.showallspwans;
		boolean nowallscans = app.showallscans;
		boolean nowallnest = app.showallnests;

		// The query carries both the current and the previous viewport, each layer flag from
		// RocketApp, and eids and reids sent empty.
		String querry = "raw-data?swLat="+orgswlat+"&swLng="+orgswlon+"&neLat="+orgnelat+"&neLng="+orgnelon;
		querry+="&oSwLat="+orglat+"&oSwLng="+orglon+"&oNeLat="+orglatn+"&oNeLng="+orglonn;
		querry+="&pokemon="+app.showpokemon+"&eids=&reids=&prionotif=false&pokestops="+app.showstops+"&eventlessPokestops="+app.stopswithout+"&quests="+app.showquests+"&invasions="+app.showrocket+"&lures="+app.showstops+"&gyms="+app.showarenen+"&raids="+app.showraids+"&nests="+app.shownests+"&weather="+app.showweather+"&spawnpoints="+app.showspawns+"&scannedLocs="+app.showscans;
		// The "_" value is the current time, which makes every query string unique.
		querry += "&_=" + System.currentTimeMillis()+"&allPokemon="+app.showallpokemon+"&allGyms="+app.showallarenen+"&allPokestops="+app.showallstops+"&allWeather="+app.showallweather+"&allSpawnpoints="+app.showallspwans+"&allScannedLocs="+app.showallscans+"&allNests="+app.showallnests+"&pvp="+app.pvpdata;

		// Each poll sends the start time of the previous successful poll as the timestamp.
		if (lastsent != 0)
			querry += "&timestamp=" + lastsent;
		O.print("Loaded raw Data");
		// Taken before the request, so lastsent records when this poll started, not when its
		// response arrived.
		long sent = System.currentTimeMillis();

		final JSONObject data = api.getData(querry);
		lastsent = sent;
		orglat = orgswlat;
		orglon = orgswlon;
		orglatn = orgnelat;
		orglonn = orgnelon;

		// Each "all" flag that was true for this poll is reset, so it applies to one successful
		// request only.
		if(nowallpokemon) app.showallpokemon = false;
		if(nowallarenen) app.showallarenen = false;

		if(nowallstops) app.showallstops = false;
		if(nowallweather) app.showallweather = false;

		if(nowallspwans) app.showallspwans = false;
		if(nowallscans) app.showallscans = false;

		if(nowallnest) app.showallnests = false;


		processdata(data, orgswlat, orgswlon, orgnelat, orgnelon, app);

	}

	/**
	 * One gym defender parsed from a detail entry. Every key is required, and any missing key
	 * throws JSONException, which aborts the whole getGymData call.
	 */
	public static class GymMember{
		String trainer;
		long deployed;
		int cp_now;
		double motivation;
		int battles_won;
		int battles_lost;
		int times_fed;
		String nickname;
		int pokemon_id;
		int cp;
		int move_1;
		int move_2;
		int iv_attack;
		int iv_defense;
		int iv_stamina;
		int gender;
		int form;
		int costume;
		int shiny;
		int lucky;
		int purified;
		long creation_time;
		String origin;
		String origin_event;
		String origin_traded_from;
		int battles_attacked;
		int battles_defended;
		int pvp_won;
		int pvp_total;
		int npc_won;
		int npc_total;
		public GymMember(JSONObject obj) throws JSONException {
			trainer = obj.getString("trainer");
			deployed = obj.getLong("deployed");
			cp_now = obj.getInt("cp_now");
			motivation = obj.getDouble("motivation");
			battles_won = obj.getInt("battles_won");
			battles_lost = obj.getInt("battles_lost");
			times_fed = obj.getInt("times_fed");
			nickname = obj.getString("nickname");
			pokemon_id = obj.getInt("pokemon_id");
			cp = obj.getInt("cp");
			move_1 = obj.getInt("move_1");
			move_2 = obj.getInt("move_2");
			iv_attack = obj.getInt("iv_attack");
			iv_defense = obj.getInt("iv_defense");
			iv_stamina = obj.getInt("iv_stamina");
			gender = obj.getInt("gender");
			form = obj.getInt("form");
			costume = obj.getInt("costume");
			shiny = obj.getInt("shiny");
			lucky = obj.getInt("lucky");
			purified = obj.getInt("purified");
			creation_time = obj.getLong("creation_time");
			origin = obj.getString("origin");
			origin_event = obj.getString("origin_event");
			origin_traded_from = obj.getString("origin_traded_from");
			battles_attacked = obj.getInt("battles_attacked");
			battles_defended = obj.getInt("battles_defended");
			pvp_won = obj.getInt("pvp_won");
			pvp_total = obj.getInt("pvp_total");
			npc_won = obj.getInt("npc_won");
			npc_total = obj.getInt("npc_total");
		}
	}

	/**
	 * Fetches the defenders for one gym and maps them one-to-one, in array order; an empty array
	 * yields an empty result.
	 */
	public GymMember[] getGymData(String item) throws  IOException, JSONException, Loginexception {
		final JSONArray data = api.getGymData(item);

		GymMember[] ret = new GymMember[data.length()];

		for (int i= 0;i < data.length();i++) {
			JSONObject it = data.getJSONObject(i);
			GymMember mem = new GymMember(it);
			ret[i] = mem;
		}



		return ret;
	}


	/**
	 * Runs in four phases: drop gyms or stops flagged for reload, merge the new data, re-filter
	 * every object against the app settings and viewport, then build graphics for queued add and
	 * change actions. All outcomes reach the listener only through mainthreadqueue.
	 */
	public void processdata(final JSONObject data, double orgswlat,
			double orgswlon, double orgnelat, double orgnelon, RocketApp app)
			throws JSONException, IOException {
		O.print("Processing Data...");

		for (int i = 0; i < myobjects.size(); i++) {
			MapObject oldob = myobjects.get(i);
			boolean ignoreob = false;

			// Removing reloaded gyms (typ 2) and stops (typ 3) with a disappear action makes the
			// following loaddata see them as new, so they are re-added with fresh parts.
			if(oldob.typ==2){
				ignoreob = app.reloadgyms;
			}else if(oldob.typ==3){
				ignoreob = app.reloadstops;
			}

			if(ignoreob) {
				mainthreadqueue.add(new MainAction(1, oldob));
				myobjects.remove(oldob);
				// Steps back because remove shifted the next object into slot i.
				i--;
			}
		}

		// Type codes passed here are the ones tested throughout: 1 Pokémon, 2 gym, 3 stop, 4
		// weather, 5 spawn point, 6 nest, 7 scanned cell. The call order sets the order of add
		// actions in the queue.
		loaddata(data, "spawnpoints", "spawnpoint_id", 5);
		loaddata(data, "scannedlocs", "cellid", 7);

		loaddata(data, "pokemons", "encounter_id", 1);
		loaddata(data, "pokestops", "pokestop_id", 3);
		loaddata(data, "gyms", "gym_id", 2);
		loaddata(data, "nests", "nest_id", 6);
		loaddata(data, "weather", "s2_cell_id", 4);


		// Viewport span used for the keep-zone test; for example, sw 50.0 and ne 50.1 give 0.1, so
		// latitudes strictly between 49.9 and 50.2 stay.
		double lat_range = orgnelat - orgswlat;
		double lon_range = orgnelon - orgswlon;

		for (int i = 0; i < myobjects.size(); i++) {
			MapObject mob = myobjects.get(i);
			boolean disappered = false;

			// Check for Pokemon
			if (mob.typ == 1) {

				if (!app.showpokemon)
					disappered = true;

				// disappear_time is compared with currentTimeMillis, so it is treated as epoch
				// milliseconds.
				if (mob.pok.disappear_time < System.currentTimeMillis())
					disappered = true;

				if (app.filterpokemon)
					if (!app.dexlist.contains(mob.pok.pokemonid))
						disappered = true;

				if (app.hides2pokemon)
					if(mob.pok.seen_type.equals("nearby_cell"))
						disappered = true;


				// When the stats or PVP filter is on, a Pokémon stays only if it passes at least
				// one enabled test. The stats test needs an IV sum of at least miniv and a level
				// of at least minlevel. The PVP test needs any great rank at most minsuper or any
				// ultra rank at most minultra. For example, 15+14+12=41 passes miniv 40 if the
				// level also passes. Without IVs (atk -1), only the PVP test can keep it.
				boolean checkivlvl = false;
				if (app.pokemonstats || app.pvpdata)
					checkivlvl = true;

				if(app.pokemonstats){
					if (mob.pok.atk!=-1)
						if(mob.pok.atk+mob.pok.def+mob.pok.sta>=app.miniv)
							if(mob.pok.level>=app.minlevel)
								checkivlvl = false;

				}
				if(app.pvpdata){
					for(PVPOB test:mob.pok.pvpgreat){
						if(test.rank<= app.minsuper)
							checkivlvl = false;
					}

					for(PVPOB test:mob.pok.pvpultra){
						if(test.rank<= app.minultra)
							checkivlvl = false;
					}
				}
				if(checkivlvl)
					disappered = true;


			}

			boolean changed = false;

			if (mob.typ == 2) {

				// Raid filters strip only the raid and mark the gym changed; the gym itself is
				// judged by the checks that follow.
				if (mob.gym.myraid != null) {
					boolean remsg = false;

					if (!app.showraids)
						remsg = true;

					// A cp of 0 is the case in which RaidOB skips reading form and pokemon_id, so
					// they stay 0.
					if (app.justactiveraids)
						if (mob.gym.myraid.cp == 0)
							remsg = true;

					if (app.justexraids)
						if (mob.gym.ex == 0)
							remsg = true;

					if (app.filterraids)
						if (!app.filterraidids.contains(mob.gym.myraid.pokemon_id))
							remsg = true;

					if (app.filterraidlevel)
						if (!app.filterraidlevellist
								.contains(mob.gym.myraid.level))
							remsg = true;

					if (remsg) {
						mob.gym.myraid = null;
						changed = true;
					}
				}

				if (!app.showarenen)
					disappered = true;

				if (app.nuroffenarenen)
					if (mob.gym.slots_available == 0)
						disappered = true;

				if (app.nurexarenen)
					if (mob.gym.ex == 0)
						disappered = true;

				if (app.filterteams)
					if (!app.teamlist.contains(mob.gym.teamid))
						disappered = true;

				// A gym that still has a raid after raid filtering stays visible despite the gym
				// filters above; the name filter below is applied after this, so it still hides
				// it.
				if (disappered)
					if (mob.gym.myraid != null)
						disappered = false;

				if (!app.arenenfiltername.equals("")) {
					if (!mob.gym.name.toLowerCase().contains(app.arenenfiltername.toLowerCase()))
						disappered = true;
				}

			}

			if (mob.typ == 3) {

				if (!app.showstops)
					disappered = true;

				// Hiding stops also strips every extra, so the override that keeps stops with
				// extras cannot keep them then.
				boolean removelure = !app.showstops;
				boolean removerocket = !app.showstops;
				boolean removequestAR = !app.showstops;
				boolean removequest = !app.showstops;

				if (mob.stop.quest != null) {
					if (!app.showquests)
						removequest = true;
					if (app.filterquests) {

						// Reward type 7 is checked with the quest's pokemon_id and type 2 with its
						// item_id; every other type is checked with 0.
						if (mob.stop.quest.reward_type==7){
							if (!PokemonSelector
									.checkquestenabled(app.questfilterlist,
											mob.stop.quest.reward_type,
											mob.stop.quest.pokemon_id))
								removequest = true;
						} else if (mob.stop.quest.reward_type==2){
							if (!PokemonSelector.checkquestenabled(
									app.questfilterlist,
									mob.stop.quest.reward_type,
									mob.stop.quest.item_id))
								removequest = true;
						} else{
							if (!PokemonSelector.checkquestenabled(
									app.questfilterlist,
									mob.stop.quest.reward_type, 0))
								removequest = true;
						}

					}
				}

				if (mob.stop.quest_ar != null) {
					if (!app.showquests)
						removequestAR = true;
					if (app.filterquests) {

						if (mob.stop.quest_ar.reward_type==7){
							if (!PokemonSelector
									.checkquestenabled(app.questfilterlist,
											7, mob.stop.quest_ar.pokemon_id))
								removequestAR = true;
						} else if (mob.stop.quest_ar.reward_type==2){
							if (!PokemonSelector.checkquestenabled(
									app.questfilterlist, 2,
									mob.stop.quest_ar.item_id))
								removequestAR = true;
						} else{
							if (!PokemonSelector.checkquestenabled(
									app.questfilterlist,
									mob.stop.quest_ar.reward_type, 0))
								removequestAR = true;
						}

					}
				}


				if (removequest) {
					mob.stop.quest = null;
					changed = true;
				}

				if (removequestAR) {
					mob.stop.quest_ar = null;
					changed = true;
				}

				if (mob.stop.incident_grunt_type != 0) {
					if (!app.showrocket)
						removerocket = true;

					// incident_expiration is only read when the grunt type is nonzero, so this
					// comparison only runs on a parsed value.
					if (mob.stop.incident_expiration < System
							.currentTimeMillis())
						removerocket = true;

					if (app.filterrocket) {
						if (!app.rocketfilterlist
								.contains(mob.stop.incident_grunt_type)) {
							removerocket = true;
							O.print("Filterrocket:" + mob.stop.incident_grunt_type);
						} else {
							O.print("passrocket:" + mob.stop.incident_grunt_type);
						}
					}
				}

				if (removerocket) {
					mob.stop.incident_grunt_type = 0;
					changed = true;
				}

				if (mob.stop.active_fort_modifier != 0) {

					if (mob.stop.lure_expiration < System.currentTimeMillis())
						removelure = true;

					// Lures have no show flag of their own; they go when expired, when filtered
					// out, or when stops are hidden.
					if (app.filterlures
							&& !app.lurefilterlist
									.contains(mob.stop.active_fort_modifier))
						removelure = true;
				}

				if (removelure) {
					mob.stop.active_fort_modifier = 0;
					changed = true;
				}

				// A stop left with no quest, rocket or lure is hidden unless plain stops are
				// wanted.
				if (mob.stop.incident_grunt_type == 0
						&& mob.stop.quest == null
						&& mob.stop.quest_ar == null
						&& mob.stop.active_fort_modifier == 0 && !app.stopswithout)
					disappered = true;

				// Any remaining extra keeps the stop visible, overriding the hides above; only the
				// name filter below can still hide it.
				if (disappered)
					if (mob.stop.incident_grunt_type != 0
							|| mob.stop.quest != null
							|| mob.stop.quest_ar != null
							|| mob.stop.active_fort_modifier != 0)
						disappered = false;

				if (!app.stopfilter.equals("")){
					if (!mob.stop.name.toLowerCase().contains(app.stopfilter.toLowerCase()))
						disappered = true;
				}
			}

			if (mob.typ == 4) {
				if (!app.showweather)
					disappered = true;
			}

			if (mob.typ == 5) {
				if (!app.showspawns)
					disappered = true;
			}

			if (mob.typ == 6) {
				if (!app.shownests)
					disappered = true;
			}

			if (mob.typ == 7) {
				if (!app.showscans)
					disappered = true;
				// Scanned cells not modified within the last 20 minutes (1,200,000 ms) are hidden.
				if (mob.scan.last_modified < System.currentTimeMillis()-(60*1000*20))
					disappered = true;
			}
			// Objects are kept within one viewport span around the visible area; weather is always kept
			if (mob.lat < (orgnelat + lat_range)
					&& mob.lat > (orgswlat - lat_range)
					&& mob.lon < (orgnelon + lon_range)
					&& mob.lon > (orgswlon - lon_range) || mob.typ == 4) {

			} else {
				disappered = true;
			}

			if (disappered) {

				// If an add or change action for this id is still pending, the first one found is
				// removed and no disappear action is queued. Otherwise a disappear action is
				// queued.
				boolean posastaken = false;

				for (int j = 0; j < mainthreadqueue.size(); j++) {
					MainAction ac = mainthreadqueue.get(j);
					if (ac.mob.id.equals(mob.id) && ac.type != 1) {
						mainthreadqueue.remove(ac);
						posastaken = true;
						break;
					}
				}
				if (!posastaken) {
					mainthreadqueue.add(new MainAction(1, mob));
				}

				// Removing during the loop needs the decrement below so the shifted next object is
				// not skipped.
				myobjects.remove(mob);
				i--;

			} else {
				// changed comes from filter edits in this pass, and mob.changed from init after
				// new data. Both are cleared here, and a change action is queued only if no action
				// of any type is already pending for this id.
				if (changed || mob.changed) {
					mob.changed = false;

					boolean posastaken = false;

					for (int j = 0; j < mainthreadqueue.size(); j++) {
						MainAction ac = mainthreadqueue.get(j);
						if (ac.mob.id.equals(mob.id)) {
							posastaken = true;
							break;
						}
					}
					if (!posastaken) {
						mainthreadqueue.add(new MainAction(2, mob));
					}
				}
			}

		}


		// Reload requests are one-shot and cleared after the pass that removed the objects.
		app.reloadgyms=false;
		app.reloadstops=false;

		// Only add and change actions get a graphic; disappear actions keep whatever the object
		// had.
		for (int i = 0; i < mainthreadqueue.size(); i++) {
			MainAction ac = mainthreadqueue.get(i);
			if(ac.type!=1)ac.mob.mygrafic = app.getGraphic(ac.mob);
		}
	}

	/**
	 * Registers a push token with the backend, sending the token unencoded in the query and the
	 * backend cookie. Any status other than 200 throws Loginexception; otherwise the response body
	 * text is returned.
	 */
	public static String setFirebaseToken(String mytoken)
			throws IOException, Loginexception {
		O.print("Setting firebase token...");
		Request request = new Request.Builder()
				.url("https://backend.mapservice.example/push/token?token=" + mytoken)
				.get()
				.addHeader("cookie", MainActivity.getBackendCockie()).build();
		Response response = MainActivity.client.newCall(request).execute();

		if (response.code() != 200) {
			O.print("ErrorCode is: " + response.code());
			response.close();
			throw new Loginexception();
		}
		final String changed = response.body().string();
		response.body().close();
		O.print("Token updated."+changed);
		return changed;

	}



	/**
	 * Lists notifications older than the given timestamp using the backend cookie. A non-200
	 * status throws Loginexception, and the body must be a JSON array.
	 */
	public static JSONArray getNotifications(long timestamp)
			throws IOException, Loginexception, JSONException {
		O.print("Loading Notifications...");
		Request request = new Request.Builder()
				.url("https://backend.mapservice.example/push/list?before=" + timestamp)
				.get().addHeader("cookie", MainActivity.getBackendCockie())
				.build();
		Response response = MainActivity.client.newCall(request).execute();

		if (response.code() != 200) {
			O.print("ErrorCode is: " + response.code());
			response.close();
			throw new Loginexception();
		}
		final JSONArray erg = new JSONArray(response.body().string());
		response.body().close();
		O.print("Notifications: "+erg.length());
		return erg;

	}

	/**
	 * Merges one array of the response, if present, into myobjects. Each item's idkey is read as a
	 * string, falling back to its int form (for example 12345 becomes "12345"). A known id is
	 * re-parsed only when its JSON text differs. A new id becomes a MapObject, which requires
	 * latitude and longitude and is skipped if no parse succeeded.
	 */
	public void loaddata(JSONObject data, String key, String idkey, int typ) throws JSONException {
		if (data.has(key)) {
			JSONArray list = data.getJSONArray(key);
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				String id;
				try {
					id = item.getString(idkey);
				} catch (Exception e) {
					id = "" + item.getInt(idkey);
				}
				// getcurrent is a linear scan, so each merge costs items times objects
				// comparisons.
				MapObject current = getcurrent(id);
				if (current != null) {
					// Compares serialized text, so a change in key order alone also counts as a
					// change.
					if (!current.data.toString().equals(item.toString())) {
						current.init(item);
					}
				} else {
					MapObject newob = new MapObject(id, typ, item, item.getDouble("latitude"),
							item.getDouble("longitude"));
					if (!newob.parsed)
						continue;
					mainthreadqueue.add(new MainAction(0, newob));
					myobjects.add(newob);
				}
			}
		}
	}

	/**
	 * Raid details for a gym; form and pokemon_id are read only when cp is above 0 and otherwise
	 * stay 0.
	 */
	public class RaidOB{
		int cp;
		int form;
		int pokemon_id;
		int evolution;
		int level;
		long start;
		long endtime;
		int move_1;
		int move_2;
		public RaidOB(JSONObject obj) throws JSONException {
			cp = obj.getInt("cp");
			if (cp>0){
				form = obj.getInt("form");
				pokemon_id = obj.getInt("pokemon_id");
			}
			evolution = obj.getInt("evolution");
			level = obj.getInt("level");
			start = obj.getLong("start");
			endtime = obj.getLong("end");
			move_1 = obj.getInt("move_1");
			move_2 = obj.getInt("move_2");
		}
	}

	public class GymOB{
		int guardid;
		RaidOB myraid;
		int ex;
		long lastscanned;
		long lastmodified;


		String name;
		String url;

		int slots_available;
		int teamid;

		/**
		 * isNull is true both for a missing key and for a JSON null, so either leaves myraid null;
		 * all other keys are required.
		 */
		public GymOB(JSONObject obj) throws  JSONException{
			myraid = null;
			guardid = obj.getInt("guard_pokemon_id");

			if (!obj.isNull("raid"))
				myraid = new RaidOB(obj.getJSONObject("raid"));

			ex = obj.getInt("is_ex_raid_eligible");
			lastscanned = obj.getLong("last_scanned");
			lastmodified = obj.getLong("last_modified");
			name = obj.getString("name");
			url = obj.getString("url");
			slots_available = obj.getInt("slots_available");
			teamid = obj.getInt("team_id");
		}

	}

	/**
	 * PVP ranking entry; form, level and pokemon arrive as strings and are parsed, so malformed
	 * text throws NumberFormatException, which the catch in init also swallows.
	 */
	public class PVPOB{
		int cp;
		int form;
		double level;
		double percentage;
		int pokemon;
		int rank;


		public PVPOB(JSONObject obj) throws JSONException {
			cp = obj.getInt("cp");
			form = Integer.parseInt(obj.getString("form"));
			level = Double.parseDouble(obj.getString("level"));
			percentage = obj.getDouble("percentage");
			pokemon = Integer.parseInt(obj.getString("pokemon"));
			rank = obj.getInt("rank");
		}
	}

	/**
	 * One Pokémon's parsed values; atk -1 marks missing IVs, and then def, sta, cp and level stay
	 * 0.
	 */
	public class PokemonOB{
		int pokemonid;
		int atk;
		int def;
		int sta;

		int cp;
		double multiplyer;
		int level;
		int form;
		int wetterboost;
		int gender;
		long disappear_time;

		PVPOB[] pvpgreat = new PVPOB[0];
		PVPOB[] pvpultra = new PVPOB[0];
		String seen_type;

		public PokemonOB(JSONObject obj) throws JSONException{
			atk = -1;
			pokemonid = obj.getInt("pokemon_id");
			if(!obj.isNull("individual_attack")){
				atk = obj.getInt("individual_attack");
				def = obj.getInt("individual_defense");
				sta = obj.getInt("individual_stamina");

				cp = obj.getInt("cp");

				multiplyer = obj.getDouble("cp_multiplier");
				// The level comes from the CP multiplier via Lang.calculate_mon_level rather than
				// from the JSON.
				level = Lang.calculate_mon_level(multiplyer);
			}
			form = obj.getInt("form");
			wetterboost = obj.getInt("weather_boosted_condition");
			gender = obj.getInt("gender");
			disappear_time = obj.getLong("disappear_time");

			// Without pvp data, both rank arrays stay empty, so the PVP filter loops in
			// processdata never run for this Pokémon.
			if(!obj.isNull("pvp")){
				final JSONArray great = obj.getJSONObject("pvp").getJSONArray("great");
				pvpgreat = new PVPOB[great.length()];
				for(int i=0;i<pvpgreat.length;i++){
					pvpgreat[i] = new PVPOB(great.getJSONObject(i));
				}
				final JSONArray ultra = obj.getJSONObject("pvp").getJSONArray("ultra");
				pvpultra = new PVPOB[ultra.length()];
				for(int i=0;i<pvpultra.length;i++){
					pvpultra[i] = new PVPOB(ultra.getJSONObject(i));
				}
			}

			if(!obj.isNull("seen_type")){
				seen_type = obj.getString("seen_type");
			}else{
				// A missing seen_type defaults to "wild", so the nearby_cell hide never applies
				// then.
				seen_type = "wild";
			}

		}

	}

	/**
	 * Stop state; a modifier or grunt type of 0 means none, and the matching expiration is only
	 * read when that value is present.
	 */
	public class StopOB{
		int active_fort_modifier;
		long lure_expiration;
		int incident_grunt_type;
		long incident_expiration;
		String image;
		long last_updated;
		String name;
		QuestOB quest = null;
		QuestOB quest_ar = null;

		public StopOB(JSONObject obj) throws JSONException{
			if(!obj.isNull("active_fort_modifier")){
				active_fort_modifier = obj.getInt("active_fort_modifier");
				lure_expiration = obj.getLong("lure_expiration");
			}else{
				active_fort_modifier = 0;
			}
			if(!obj.isNull("incident_grunt_type")){
				incident_grunt_type = obj.getInt("incident_grunt_type");
			}else{
				incident_grunt_type = 0;
			}

			if(incident_grunt_type!=0)
				incident_expiration = obj.getLong("incident_expiration");

			image = obj.getString("image");
			last_updated = obj.getLong("last_updated");
			name = obj.getString("name");

			if(!obj.isNull("quest")) {
				quest = new QuestOB(obj.getJSONObject("quest"));
			}
			if(!obj.isNull("quest_ar")) {
				quest_ar = new QuestOB(obj.getJSONObject("quest_ar"));
			}
		}
	}

	/**
	 * Quest reward; for reward_type 3, item_amount is replaced by the stardust value, so callers
	 * can read the amount from one field.
	 */
	public class QuestOB{
		int form;
		int pokemon_id;
		int item_id;
		int stardust;
		int item_amount;
		int reward_type;

		long scanned_at;

		String task;

		public QuestOB(JSONObject obj) throws JSONException {

			if(!obj.isNull("form_id"))
				form = obj.getInt("form_id");
			else
				form = 0;

			pokemon_id = obj.getInt("pokemon_id");
			item_id = obj.getInt("item_id");
			stardust = obj.getInt("stardust");
			item_amount = obj.getInt("item_amount");
			reward_type = obj.getInt("reward_type");
			if (reward_type == 3){
				item_amount = stardust;
			}
			scanned_at = obj.getLong("scanned_at");
			task = obj.getString("task");
		}
	}



	public class WeatherOB{
		int gameplay_weather;
		long last_updated;

		public WeatherOB(JSONObject obj) throws JSONException{
			gameplay_weather = obj.getInt("gameplay_weather");
			last_updated = obj.getLong("last_updated");
		}

	}

	public class NestOB{
		long last_updated;
		String name;

		int nest_id;
		double pokemon_avg;
		int pokemon_count;
		int pokemon_id;

		public NestOB(JSONObject obj) throws JSONException{
			last_updated = obj.getLong("last_updated");
			name = obj.getString("name");
			nest_id = obj.getInt("nest_id");
			pokemon_avg = obj.getDouble("pokemon_avg");
			pokemon_count = obj.getInt("pokemon_count");
			pokemon_id = obj.getInt("pokemon_id");
		}
	}

	public class SpawnOB{
		long despawn_time;
		long spawn_time;
		int spawndef;
		long first_detection;
		long last_non_scanned;
		long last_scanned;

		public SpawnOB(JSONObject obj) throws JSONException{
			// Spawn and despawn times are read only when despawn_time exists as a key; otherwise
			// both stay 0.
			if(obj.has("despawn_time")) {
				despawn_time = obj.getLong("despawn_time");
				spawn_time = obj.getLong("spawn_time");
			}
			first_detection = obj.getLong("first_detection");
			if (!obj.isNull("last_non_scanned"))
				last_non_scanned = obj.getLong("last_non_scanned");
			if (!obj.isNull("last_scanned"))
				last_scanned = obj.getLong("last_scanned");
			spawndef = obj.getInt("spawndef");
		}
	}

	public class ScanOB{
		long last_modified;

		public ScanOB(JSONObject obj) throws JSONException{
			last_modified = obj.getLong("last_modified");
		}

	}


	/**
	 * One tracked map object; typ selects which one of the part fields is filled, and the marker
	 * and circle fields hold its map drawing.
	 */
	public class MapObject {
		String id;

		PokemonOB pok;
		GymOB gym;
		StopOB stop;
		WeatherOB weather;
		SpawnOB spawn;
		NestOB nest;
		ScanOB scan;

		Circle mycircle = null;
		Marker mymarker = null;

		int typ;
		JSONObject data;
		BitmapDescriptor mygrafic;
		double lat;
		double lon;

		public MapObject(String id, int typ, JSONObject data, double lat,
						 double lon) {
			super();
			this.id = id;
			this.typ = typ;
			this.data = data;
			this.lat = lat;
			this.lon = lon;
			init(data);
			// init sets changed to true; it is cleared here so a new object yields only its add
			// action, not an extra change action.
			changed = false;
		}
		boolean changed;
		boolean parsed;
		/**
		 * Only the part object that matches typ is rebuilt. A parse error is printed and
		 * swallowed, which leaves that part from an earlier parse or null; parsed tells whether
		 * any parse succeeded, and loaddata adds no object without one.
		 */
		public void init(JSONObject data) {
			changed = true;
			this.data = data;
			try {
				if (typ == 1) {
					pok = new PokemonOB(data);
				}
				if (typ == 2) {
					gym = new GymOB(data);
				}
				if(typ == 3){
					stop = new StopOB(data);
				}
				if(typ == 4){
					weather = new WeatherOB(data);
				}
				if(typ == 5){
					spawn = new SpawnOB(data);
				}
				if(typ == 6){
					nest = new NestOB(data);
				}
				if(typ == 7){
					scan = new ScanOB(data);
				}
				parsed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Delivers queued actions in FIFO order and removes each only after its callback returns, so
	 * an action whose callback throws stays at the head. Actions queued by a callback are
	 * delivered in the same call.
	 */
	public void runlistenerfunktions() {
		while (mainthreadqueue.size() > 0) {
			MainAction action = mainthreadqueue.get(0);
			if (action.type == 0)
				mylistener.newObjectfound(action.mob);
			else if (action.type == 1)
				mylistener.Obectdisappered(action.mob);
			else if (action.type == 2)
				mylistener.Obectchanged(action.mob);

			mainthreadqueue.remove(action);
		}
	}

	public class MainAction {
		public MainAction(int type, MapObject mob) {
			super();
			this.type = type;
			this.mob = mob;
		}

		int type;
		MapObject mob;

	}

	/**
	 * IV percent of the 45-point maximum, rounded; for example 15+14+12=41 gives 41/45*100 = 91.1,
	 * rounded to 91.
	 */
	public int getivnice(PokemonOB mob){
		return Math.round((mob.atk+mob.def+mob.sta)/45f*100);
	}

	/**
	 * Returns the first object with this id, or null if none.
	 */
	public MapObject getcurrent(String id) {
		for (MapObject test : myobjects) {
			if (test.id.equals(id))
				return test;
		}
		return null;
	}

	/**
	 * Downloads the latest-data JSON; any status but 200 throws Loginexception before appdata is
	 * touched.
	 */
	public void getJSON() throws IOException, JSONException, Loginexception {

		Request request = new Request.Builder()
				.url("https://mapservice.example/mapapp/latest.json").get().build();
		Response response = MainActivity.client.newCall(request).execute();

		if (response.code() != 200) {
			O.print("ErrorCode is: " + response.code());
			response.close();
			throw new Loginexception();
		}
		O.print("JSON loaded.");
		final String erg = response.body().string();
		appdata = new JSONObject(erg);

		response.body().close();
	}

	/**
	 * Appends a newline after every line, the last included, and decodes with the platform default
	 * charset.
	 */
	public static String convertStreamToString(InputStream is)
			throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String getStringFromFile(File filePath) throws Exception {
		FileInputStream fl = new FileInputStream(filePath);
		String ret = convertStreamToString(fl);
		// Make sure you close all streams.
		fl.close();
		return ret;
	}

	/**
	 * Writes the translator's result, as text in UTF-8, over the given file.
	 */
	public void getServerDataFile(String dataurl, File file)
			throws IOException, JSONException, Loginexception {

		O.print("Downloading server file: " + dataurl);

		final String json = api.getServerDataFile(dataurl, file).toString();
		FileOutputStream stream = new FileOutputStream(file.getPath());
		stream.write(json.getBytes(StandardCharsets.UTF_8));
		stream.close();
	}

	/**
	 * Reads the whole image into memory, then overwrites the file with it; any status but 200
	 * throws Loginexception first.
	 */
	public static void getServerImage(String imageurl, File file)
			throws IOException, Loginexception {
		O.print("Downloading server image: " + imageurl);

		Request request = new Request.Builder().url(imageurl).get().build();
		Response response = MainActivity.client.newCall(request).execute();

		if (response.code() != 200) {
			O.print("ErrorCode is: " + response.code());
			response.close();
			throw new Loginexception();
		}
		O.print("Image downloaded.");

		final byte[] image = response.body().bytes();
		FileOutputStream stream = new FileOutputStream(file.getPath());
		stream.write(image);

		response.body().close();

		stream.close();

	}

	List<String[]> sociallinks = new ArrayList<String[]>();
	boolean logged_in = false;
	/**
	 * Copies the translator's settings into this object. centerLat and centerLng are read last, so
	 * a missing key throws after the other fields are already replaced.
	 */
	public void getSettings() throws JSONException, Loginexception, IOException {

		MapSettings mapSettings = api.getServerSettings();
		O.print("Settings loaded.");

		this.sociallinks = mapSettings.sociallinks;

		logged_in=mapSettings.logged_in;

		serverSettings = mapSettings.serverSettings;

		this.language =mapSettings.language;
		maptitle =mapSettings.title;
		mapicon = mapSettings.mapicon;

		startLat = serverSettings.getDouble("centerLat");
		startlon = serverSettings.getDouble("centerLng");

	}



	/**
	 * Fetches a map page and returns its short name, logo src and detected type name. An element
	 * of class brand-logo-image means rm; otherwise the type is pmsf, and the logo comes from the
	 * first img under header, with a fixed fallback path. For example, "My Map - Login" becomes
	 * "MyMap".
	 */
	public static String[] getMapDetails(String str) throws IOException, JSONException, Loginexception {

		Request request = new Request.Builder()
				.url(str).get().build();
		Response response = MainActivity.redirectclient.newCall(request).execute();

		String nicename = "";

		MapTyp recognition = MapTyp.rm;
		if (response.code() != 200) {

			O.print("ErrorCode is: " + response.code()+"|"+response.headers().toString());
			response.close();
			throw new Loginexception();
		}
		O.print("Map loaded.");

		final String html = response.body().string();

		Document docs = Jsoup.parse(html, str);

		final String title = docs.title().replace("Login","");

		Elements obj=docs.getElementsByClass("brand-logo-image");
		String imageString = "";
		if(obj.size()>0){
			O.print("detected RM");
			recognition = MapTyp.rm;
			imageString = obj.attr("src");
		}else{
			recognition = MapTyp.pmsf;
			O.print("detected PMSF");
			try{
				imageString = docs.getElementById("header").getElementsByTag("img").first().attr("src");
			}catch(Exception e){
				e.printStackTrace();
				imageString = "static/appicons/180x180.png";
			}
		}

		// Keeps the text before the first "-" and removes every space.
		nicename = title.split("-")[0].replace(" ","");

		response.body().close();
		return new String[] { nicename , imageString , recognition.name() };
	}



	/**
	 * Only a 302 response counts as a successful logout; the session cookie comes from the
	 * translator.
	 */
	public void logout() throws IOException, Loginexception {

		Request request = new Request.Builder()
				.url(mymapurl + "logout").get()
				.addHeader("cookie", api.getSession()).build();

		Response response = MainActivity.client.newCall(request).execute();
		if (response.code() != 302) {
			O.print("ErrorCode is: " + response.code()+"|"+response.headers().toString());
			response.close();
			throw new Loginexception();
		}
		O.print("Logged out.");
		logged_in = false;
		response.body().close();
	}


	/**
	 * Geocodes free text with the public Nominatim search and returns the first result that has a
	 * lat; returns null on a non-200 status or when no result has one.
	 */
	public LatLng adresstocoords(String adress) throws Exception {

		String url = "https://nominatim.openstreetmap.org/search.php?q="+URLEncoder.encode(adress, "UTF-8")+"&polygon_geojson=0&format=json";
		Request request = new Request.Builder().url(url).get().build();
		Response response = MainActivity.client.newCall(request).execute();

		if (response.code() == 200) {
			O.print("Adress loaded.");
			JSONArray json = new JSONArray(response.body().string());

			for (int i = 0;i< json.length();i++){
				JSONObject obs = json.getJSONObject(i);
				if (obs.has("lat"))
					return new LatLng(obs.getDouble("lat"),obs.getDouble("lon"));
			}
		}
		O.print("Adress loading failure:" + response.code());
		response.close();
		return null;

	}

	/**
	 * Map start centre, set from the server settings by getSettings.
	 */
	double startLat;
	double startlon;

	/**
	 * Great-circle distance by the spherical law of cosines: the angle in degrees times 60 gives
	 * nautical miles, and times 1.1515 gives statute miles.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		  double theta = lon1 - lon2;
		  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		  dist = Math.acos(dist);
		  dist = rad2deg(dist);
		  dist = dist * 60 * 1.1515;
		  return dist;
		}
		private double deg2rad(double deg) {
		  return (deg * Math.PI / 180.0);
		}

		private double rad2deg(double rad) {
		  return (rad * 180 / Math.PI);
		}

		/**
		 * Returns the nearest weather object (typ 4), or null if there is none; only objects
		 * closer than the 200000 starting bound can be chosen.
		 */
		public MapObject getnearestweather(double latitude, double logitude) {

			float bestdistance = 200000;
			MapObject obj = null;

			for (int i = 0; i < myobjects.size(); i++) {
				MapObject test = myobjects.get(i);
				if (test.typ == 4) {
					float distance = (float) distance(latitude, logitude, test.lat,
							test.lon);
					if (distance < bestdistance) {
						bestdistance = distance;
						obj = test;
					}

				}
			}

			return obj;
		}
	
	/**
	 * rm selects the RocketMap translator and pmsf the PMSF one; getMapDetails returns name(), so
	 * valueOf can turn it back into a constant.
	 */
	public enum MapTyp{
		rm,
		pmsf
	}

}
