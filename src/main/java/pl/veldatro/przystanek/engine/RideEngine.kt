/*
 * Turns Karoo position, navigation, profile and settings events into one StateFlow of upcoming
 * places, a route plan and alert history, plus a separate flow of map symbols. start launches
 * collectors on a shared scope, and positions pass through a conflated channel to onLocation.
 * onLocation throttles fixes and builds the item list in one of two ways: along the cached route
 * corridor, or in a radius around the rider. It then updates state and map symbols and may raise
 * an in-ride alert. Route changes go through onNavigation and setRoute, which reset the corridor
 * cache and direction; recomputePlan runs after settings changes, route changes, processed fixes
 * and every 30 s.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.LaunchPinDrop
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.Symbol
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AlertDecision
import pl.veldatro.przystanek.core.AlertPolicy
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.ArrivalCalc
import pl.veldatro.przystanek.core.Candidate
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Geo
import pl.veldatro.przystanek.core.PlanRow
import pl.veldatro.przystanek.core.Poi
import pl.veldatro.przystanek.core.Polyline
import pl.veldatro.przystanek.core.Profile
import pl.veldatro.przystanek.core.RideTracker
import pl.veldatro.przystanek.core.RouteCorridor
import pl.veldatro.przystanek.core.RoutePlan
import pl.veldatro.przystanek.core.RoutePoi
import pl.veldatro.przystanek.core.RouteProgress
import pl.veldatro.przystanek.core.Sun
import pl.veldatro.przystanek.ui.Icons
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Silnik jazdy: śledzi trasę i pozycję z Karoo, wylicza nadchodzące miejsca, plan trasy,
 * symbole mapy i alerty.
 */
class RideEngine(internal val app: App) {

    /**
     * One place in the list. distance is signed metres: in route mode it is (poi along − rider
     * along) × direction, so negative means behind; off the route it is straight-line. along is
     * null for free-mode items, and relBearing is set only for free-mode items when the tracker
     * has a heading.
     */
    data class Item(
        val poi: Poi,
        val distance: Double,
        val along: Double?,
        val relBearing: Double?,
        val arrival: Arrival,
    )

    /**
     * Snapshot pushed to observers; each update copies the previous value. The speedMps default of
     * 5.5 matches the fallback used by speed().
     */
    data class State(
        val running: Boolean = false,
        val hasFix: Boolean = false,
        val routeMode: Boolean = false,
        val routeName: String? = null,
        val onRoute: Boolean = true,
        val profileName: String = "",
        val upcoming: List<Item> = emptyList(),
        val lastAlert: Poi? = null,
        val noData: Boolean = false,
        val imperial: Boolean = false,
        val recording: Boolean = false,
        val alertCats: Set<Category> = emptySet(),
        val lat: Double? = null,
        val lon: Double? = null,
        val plan: List<PlanRow> = emptyList(),
        val routeLengthM: Double = 0.0,
        val routeRemainingM: Double = 0.0,
        val speedMps: Double = 5.5,
        val sunDown: Boolean = false,
    )

    /**
     * Written from onLocation, recomputePlan, showAlert, setRouteMode, start and stop.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Re-emitted only when the computed symbol list differs from the current one.
     */
    private val _mapSymbols = MutableStateFlow<List<Symbol.POI>>(emptyList())
    val mapSymbols: StateFlow<List<Symbol.POI>> = _mapSymbols

    internal val policy = AlertPolicy()
    internal val tracker = RideTracker()

    /**
     * Route fields are replaced together by setRoute; routeKey detects repeated navigation events
     * for the same polyline.
     */
    private var routeName: String? = null
    private var routeKey: String? = null
    private var route: Polyline? = null
    private var progress: RouteProgress? = null
    /**
     * Progress value used as the reference for detecting the travel direction; null until the
     * first along value after a route change.
     */
    private var lastAlongForDir: Double? = null
    /**
     * Either 1 or -1; it multiplies along differences so that positive distances always mean
     * ahead.
     */
    private var direction = 1
    /**
     * Cached places along the route, valid while corridorKey matches the key built in
     * ensureCorridor.
     */
    private var corridor: List<RoutePoi> = emptyList()
    private var corridorKey: String? = null
    /** False while the list's toggle asks for free mode, so a followed route is left aside. */
    private var routeModeOn = true

    /**
     * NaN until the first processed fix, which makes moved MAX_VALUE so that fix always passes the
     * throttle.
     */
    private var lastLat = Double.NaN
    private var lastLon = Double.NaN
    /**
     * Time of the last plan rebuild; onLocation rebuilds the plan again once more than 30 s have
     * passed.
     */
    private var lastPlanT = 0L
    /**
     * noData is rechecked only when dataVersion changes; the -1 start differs from the initial
     * dataVersion of 0, so the first fix always checks.
     */
    private var noData = true
    private var noDataVersion = -1

    internal var karooProfileId: String? = null
    private var imperial = false
    internal var recording = false
    /**
     * Part of both the corridor key and the free-cache key, so a new data version forces fresh
     * store queries.
     */
    internal var dataVersion = 0
    /**
     * Reference count: each start needs a matching stop before the scope is cancelled.
     */
    private var usersOfEngine = 0

    private var scope: CoroutineScope? = null
    /**
     * Centre of the last radius query; freeItems queries again after moving more than 800 m.
     */
    private var freeCacheLat = Double.NaN
    private var freeCacheLon = Double.NaN
    internal var freeCacheKey: String? = null

    private var freeCache: List<Poi> = emptyList()
    /**
     * Time of the last processed fix; setting it to 0 makes the next fix bypass the time throttle.
     */
    internal var lastProcessT = 0L

    @Synchronized
    fun start() {
        usersOfEngine++
        if (scope != null) return
        // SupervisorJob keeps one failing collector from cancelling the others.
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = sc
        val karoo = app.karoo
        // Kanał zachowuje tylko najnowszą pozycję.
        val locations = Channel<OnLocationChanged>(Channel.CONFLATED)
        sc.launch {
            // A conflated channel never suspends the sender, so positions not yet processed are
            // replaced by newer ones.
            LocationCollectJob(karoo, locations).run()
        }
        // User profile and navigation states.
        sc.launch { collectKarooEvents(karoo, this@RideEngine) }
        sc.launch { collectRideState(karoo, this@RideEngine) }
        sc.launch {
            // Bridges the listener-based consumer into a flow; when the scope is cancelled,
            // awaitClose runs ConsumerRemover for this consumer id.
            callbackFlow {
                val id = karoo.addConsumer<ActiveRideProfile>(onEvent = ActiveRideProfileEventSender(this))
                awaitClose(ConsumerRemover(karoo, id))
            }.collect(ActiveRideProfileCollector(this@RideEngine))
        }
        sc.launch {
            collectLocations(locations, this@RideEngine)
        }
        sc.launch {
            // collectLatest drops unfinished work when settings change again. The free cache key
            // is cleared so the next fix re-queries with the new categories or radius.
            app.settings.state.collectLatest {
                freeCacheKey = null
                resetLastProcessTime(this@RideEngine, it)
                recomputePlan()
            }
        }
        sc.launch {
            app.downloader.dataVersion.collectLatest { updateDataVersion(this@RideEngine, it) }
        }
        sc.launch {
            // Plan refresh every 30 s even without fixes. Every 20th tick, which is about every 10
            // minutes, schedules a submission sync.
            var ticks = 0
            while (true) {
                delay(30_000)
                recomputePlan()
                ticks++
                if (ticks % 20 == 0) app.syncSubmissionsLater()
            }
        }
        _state.value = _state.value.copy(running = true)
    }

    @Synchronized
    fun stop() {
        // Never drops below zero. The scope is cancelled only when the last user stops, which ends
        // every collector; the awaitClose of each callbackFlow (collectRideState, the
        // ActiveRideProfile flow, the pieces' flows) then removes its consumer.
        usersOfEngine = maxOf(0, usersOfEngine - 1)
        if (usersOfEngine > 0) return
        scope?.cancel()
        scope = null
        _state.value = _state.value.copy(running = false)
    }

    internal fun onNavigation(nav: OnNavigationState.NavigationState) {
        // A destination route has no reversed flag and uses an empty name when the destination has
        // none. Any other state yields a null polyline, which clears the route.
        val (poly, name, reversed) = when (nav) {
            is OnNavigationState.NavigationState.NavigatingRoute ->
                Triple(nav.routePolyline, nav.name, nav.reversed)
            is OnNavigationState.NavigationState.NavigatingToDestination ->
                Triple(nav.polyline, nav.destination.name ?: "", false)
            else -> Triple(null, null, false)
        }
        setRoute(poly, name, reversed)
    }

    internal fun onUserProfile(p: UserProfile) {
        imperial = p.preferredUnit.distance == UserProfile.PreferredUnit.UnitType.IMPERIAL
    }

    private fun setRoute(encoded: String?, name: String?, reversed: Boolean) {
        // The key combines the polyline hash, its length and the reversed flag, so the same
        // polyline in reverse gives a new key. A null polyline gives a null key, so clearing an
        // already cleared route returns early.
        val key = encoded?.hashCode()?.toString()?.let { "$it:${encoded?.length}:$reversed" }
        // Repeated events for the same route keep the corridor, direction and progress untouched.
        if (key == routeKey) return
        routeKey = key
        routeName = name
        corridorKey = null
        corridor = emptyList()
        // Direction detection starts over from the next progress value.
        lastAlongForDir = null
        // Początkowy kierunek z nawigacji; onLocation koryguje go wg zmian postępu.
        direction = if (reversed) -1 else 1
        if (encoded == null) {
            route = null
            progress = null
        } else {
            val r = Geo.decodePolyline(encoded)
            route = r
            progress = RouteProgress(r)
            // Has no effect when the engine has not been started, because scope is then null.
            scope?.launch { recomputePlan() }
            // Automatycznie pobierz miejsca wzdłuż trasy; nie ściągaj ponownie,
            // jeśli cała trasa jest już w lokalnym indeksie.
            val s = app.settings.value
            // A single-point polyline gives no corridor to download.
            if (s.autoDownloadRoute && r.size > 1) {
                val corridorM = s.profileFor(karooProfileId ?: s.activeKarooProfileId).corridorM.toDouble()
                scope?.launch(Dispatchers.IO) {
                    // Skips the download only when an index exists and already covers the whole
                    // corridor.
                    if (app.downloader.index != null && app.downloader.routeCovered(r, corridorM)) return@launch
                    app.downloader.downloadRoute(r, corridorM, name.orEmpty())
                }
            }
        }
        // The next fix is processed immediately against the new route.
        lastProcessT = 0
    }

    /**
     * Both categories shown on the map and alerted categories are loaded, so one corridor serves
     * symbols and alerts.
     */
    private fun corridorCats(p: Profile) = p.mapCats + p.alertCats

    @Synchronized
    private fun ensureCorridor(r: Polyline, p: Profile) {
        // Any change in route, corridor width, category set or data version rebuilds the corridor.
        val key = "${routeKey}|${p.corridorM}|${corridorCats(p).joinToString()}|$dataVersion"
        if (key == corridorKey) return
        val cats = corridorCats(p)
        val m = p.corridorM.toDouble()
        // Zapytania bounding boxem po odcinkach trasy (~20 km) zamiast jednej obwiedni całej trasy.
        val seen = LinkedHashMap<String, Poi>()
        val segLen = 20_000.0
        var i = 0
        // Each pass extends j until the cumulative distance from i reaches 20 km or the last
        // point. With cumulative [0, 8k, 15k, 22k, 30k], the first box covers points 0..3 and the
        // next covers 3..4, so the shared point sits in both boxes.
        while (i < r.size - 1) {
            var j = i
            while (j < r.size - 1 && r.cumulative[j] - r.cumulative[i] < segLen) j++
            var minLat = 90.0; var maxLat = -90.0; var minLon = 180.0; var maxLon = -180.0
            for (k in i..j) {
                minLat = min(minLat, r.lats[k]); maxLat = max(maxLat, r.lats[k])
                minLon = min(minLon, r.lons[k]); maxLon = max(maxLon, r.lons[k])
            }
            // The corridor width in metres becomes degrees of padding, with longitude scaled at
            // the box's mean latitude.
            val dLat = m / Geo.M_PER_DEG
            val dLon = m / Geo.metersPerDegLon((minLat + maxLat) / 2.0)
            for (poi in app.store.queryBox(minLat - dLat, minLon - dLon, maxLat + dLat, maxLon + dLon, cats)) {
                // Keying by id removes places returned by several overlapping boxes while keeping
                // first-seen order.
                seen[poi.id] = poi
            }
            i = j
        }
        // The resulting entries carry an along position per place, which onLocation and the plan
        // use.
        corridor = RouteCorridor.build(r, seen.values.toList(), m)
        corridorKey = key
        Timber.i("Korytarz trasy: ${corridor.size} miejsc")
    }

    /**
     * Przelicza listę najwyżej co 5 s, chyba że od ostatniego przeliczenia przejechano co najmniej 25 m.
     * Plan trasy odświeżany jest co 30 s.
     */
    internal fun onLocation(lat: Double, lon: Double) {
        val now = System.currentTimeMillis()
        // The tracker sees every fix, including those the throttle below drops.
        tracker.update(now, lat, lon)

        val moved = if (lastLat.isNaN()) Double.MAX_VALUE
            else Geo.distance(lastLat, lastLon, lat, lon)
        // Skipped only when both limits hold. 10 m moved after 3 s is skipped, 30 m after 3 s is
        // processed, and 10 m after 6 s is processed.
        if (moved < 25.0 && now - lastProcessT < 5_000) return
        lastProcessT = now
        lastLat = lat
        lastLon = lon

        val s = app.settings.value
        val profile = s.profileFor(karooProfileId ?: s.activeKarooProfileId)

        // Null when the user chose free mode, even while a route is being followed.
        val r = route?.takeIf { routeModeOn }
        val prog = progress
        // Na trasie odległości liczone wzdłuż trasy, poza nią w linii prostej.
        var items: List<Item>
        val cur: Double?
        val onRoute: Boolean
        if (r != null && prog != null) {
            // Must run before the corridor is read below, because a route or settings change may
            // have invalidated it.
            ensureCorridor(r, profile)
            prog.update(lat, lon)
            onRoute = prog.isOnRoute
            cur = prog.along
            // Kierunek jazdy ustalany po zmianie postępu o więcej niż 300 m.
            cur?.let { a ->
                val la = lastAlongForDir
                if (la == null) lastAlongForDir = a
                else if (abs(a - la) > 300.0) {
                    direction = if (a > la) 1 else -1
                    lastAlongForDir = a
                }
            }
            // Example: rider at 5000 m and a place at 4950 m gives -50 with direction 1 (kept,
            // just behind) or 50 with direction -1. Only values between -100 and 60 000 m remain.
            items = cur?.let { a ->
                corridor.asSequence()
                    .map { Item(it.poi, (it.along - a) * direction, it.along, null, arrival(it.poi, (it.along - a) * direction, now)) }
                    .filter { it.distance > -100 && it.distance < 60_000 }
                    .sortedWith(OnLocationDistanceComparator())
                    .toList()
            } ?: emptyList()
            // Poza trasą: pobliskie miejsca plus te z trasy, które są jeszcze przed nami.
            if (!onRoute) items = freeItems(lat, lon, profile) + items.filter { it.distance > 0 }
        } else {
            items = freeItems(lat, lon, profile)
            cur = null
            // Free mode reports onRoute true, so the off-route state is shown only while following
            // a route.
            onRoute = true
        }

        if (noDataVersion != dataVersion) { noData = app.store.tiles().isEmpty(); noDataVersion = dataVersion }
        val st = _state.value
        // Without progress the whole route remains. Going forward, the remainder is length −
        // along; reversed, it is along itself. For a 40 000 m route at 12 000 m that is 28 000 m
        // forward and 12 000 m reversed.
        val remaining = when {
            cur == null -> r?.length ?: 0.0
            direction > 0 -> (r?.length ?: 0.0) - cur
            else -> cur
        }
        _state.value = st.copy(
            running = true, hasFix = true,
            routeMode = r != null, routeName = routeName,
            onRoute = onRoute,
            profileName = profile.name, upcoming = items,
            noData = noData, imperial = imperial, recording = recording,
            alertCats = profile.alertCats,
            lat = lat, lon = lon,
            routeLengthM = r?.length ?: 0.0,
            routeRemainingM = remaining,
            speedMps = speed(),
            sunDown = Sun.isDark(lat, lon, now),
        )

        if (now - lastPlanT > 30_000) recomputePlan()

        // Route-mode symbol limits apply only while actually on the route.
        updateMapSymbols(items, profile, r != null && onRoute)

        if (recording || profile.alertsWhenNotRecording) {
            maybeAlert(now, profile, items, r, cur, onRoute)
        }
    }

    private fun freeItems(lat: Double, lon: Double, p: Profile): List<Item> {
        // The query uses radius + 1000 m, but results are filtered to radius and re-queried after
        // 800 m of movement. Any place within radius of the rider is therefore within radius + 800
        // m of the cache centre and already cached.
        val radius = max(3000.0, p.corridorM.toDouble())
        val key = "${corridorCats(p).joinToString()}|$dataVersion"
        if (freeCacheLat.isNaN() || key != freeCacheKey || Geo.distance(freeCacheLat, freeCacheLon, lat, lon) > 800.0) {
            freeCache = app.store.queryRadius(lat, lon, radius + 1000, corridorCats(p))
            freeCacheLat = lat; freeCacheLon = lon; freeCacheKey = key
        }
        val heading = tracker.headingDeg
        val now = System.currentTimeMillis()
        return freeCache
            .map { poi ->
                val d = Geo.distance(lat, lon, poi.lat, poi.lon)
                // Relative bearing from the travel heading, used by maybeAlert's ±100° cone; null
                // without a heading.
                val brg = if (heading != null) Geo.angleDiff(Geo.bearing(lat, lon, poi.lat, poi.lon), heading) else null
                Item(poi, d, null, brg, arrival(poi, d, now))
            }
            .filter { it.distance <= radius }
            .sortedWith(FreeItemsDistanceComparator())
    }

    private fun maybeAlert(
        now: Long, profile: Profile, items: List<Item>,
        r: Polyline?, cur: Double?, onRoute: Boolean,
    ) {
        val alertCats = profile.alertCats
        // Ids with CLOSED arrival status; with skipClosed they are removed from candidates,
        // context and supplies alike.
        val closed = items.filter { it.arrival.status == Arrival.Status.CLOSED }.map { it.poi.id }.toHashSet()
        val ok: (Poi) -> Boolean = { !profile.skipClosed || it.id !in closed }

        val routeMode = r != null && onRoute && cur != null

        // Kandydaci: na trasie w zasięgu alertu przed nami, poza trasą w stożku ±100° podczas jazdy.
        val nearby = items.filter {
            it.poi.category in alertCats && ok(it.poi) &&
                if (it.along != null) it.distance in 0.0..profile.alertDistanceM.toDouble()
                else it.distance <= profile.alertDistanceM && it.relBearing != null &&
                    abs(it.relBearing) <= 100.0 && tracker.speedMps > 1.5
        }.map { Candidate(it.poi, it.distance, it.along) }
        if (nearby.isEmpty()) return

        // Kontekst dalszej trasy tylko w trybie trasy.
        val corridorAll = if (routeMode) {
            items.filter { it.along != null && it.poi.category in alertCats && ok(it.poi) }
                .map { Candidate(it.poi, it.distance, it.along) }
        } else null
        // Sorted distances to supply places still ahead on the route.
        val suppliesAhead = if (routeMode) {
            items.filter { it.along != null && it.poi.category.supply && ok(it.poi) && it.distance > 0 }
                .map { it.distance }.sorted().toDoubleArray()
        } else null
        // Distance left to the route end in the travel direction, computed like remaining in
        // onLocation.
        val approachM = when {
            !routeMode || r == null || cur == null -> null
            direction > 0 -> r.length - cur
            else -> cur
        }

        val pendingBreak = tracker.breakDue(profile)
        // A due break weights break categories by 30 for this decision. A null decision means no
        // alert.
        val d = policy.decide(now, profile, nearby, corridorAll, suppliesAhead, approachM) { p ->
            if (pendingBreak && p.category in Category.BREAK) 30 else 0
        } ?: return

        showAlert(profile, d)
    }

    private fun showAlert(profile: Profile, decision: AlertDecision) {
        val ctx = app.localized()
        val p = decision.main.poi
        val parts = ArrayList<String>()
        if (decision.reason == AlertDecision.Reason.BREAK) parts += ctx.getString(R.string.alert_break)
        parts += Texts.distance(decision.main.distance, imperial)
        Texts.arrivalText(ctx, arrival(p, decision.main.distance, System.currentTimeMillis()), false)?.let { parts += it }
        if (p.isVeldaTro) parts += "★ Velo Partner"
        // The count of other places is capped in the text at 20+.
        if (decision.others.isNotEmpty()) parts += if (decision.others.size > 20) "20+" else "+${decision.others.size}"

        var text = parts.joinToString(" · ")
        decision.gapAfterM?.let { text += "\n" + ctx.getString(R.string.alert_gap, Texts.distance(it, imperial)) }
        // Początek opisu tylko dla miejsc partnera.
        if (p.desc.isNotBlank() && p.isVeldaTro) text += "\n" + p.desc.take(80)

        // The gap colour takes precedence over the partner colour.
        val bgColor = when {
            decision.gapAfterM != null -> R.color.alert_gap
            p.isVeldaTro -> R.color.alert_dr
            else -> R.color.alert_bg
        }

        // The alert id is derived from the place id; the alert dismisses itself after 12 s.
        app.karoo.dispatch(
            InRideAlert(
                id = "przystanek-${p.id}",
                icon = Icons.alert(p.category),
                title = Texts.name(ctx, p),
                detail = text,
                autoDismissMs = 12_000L,
                backgroundColor = bgColor,
                textColor = R.color.alert_text,
            )
        )
        if (profile.beep) {
            // Two tones separated by 80 ms of silence.
            app.karoo.dispatch(
                PlayBeepPattern(
                    listOf(
                        PlayBeepPattern.Tone(3200, 120),
                        PlayBeepPattern.Tone(null, 80),
                        PlayBeepPattern.Tone(3800, 180),
                    ),
                )
            )
        }
        // Remembered for navigateToLastAlert.
        _state.value = _state.value.copy(lastAlert = p)
    }

    private fun updateMapSymbols(items: List<Item>, profile: Profile, routeMode: Boolean) {
        val cats = profile.mapCats
        // Route mode allows up to 150 symbols within 30 km ahead; free mode allows 80 within 3 km.
        val max = if (routeMode) 150 else 80
        val maxDist = if (routeMode) 30_000.0 else 3_000.0
        val picked = items.asSequence()
            .filter { it.poi.category in cats }
            .filter { it.distance < maxDist }
            .sortedWith(itemComparator())
            .take(max)
            .toList()
        val ctx = app.localized()
        // Jeden symbol na miejsce; w trybie trasy z pozycjami wszystkich jego wystąpień wzdłuż trasy.
        val byId = LinkedHashMap<String, Symbol.POI>()
        for (item in picked) {
            if (byId.containsKey(item.poi.id)) continue
            val arr = Texts.arrivalText(ctx, item.arrival, false)
            val t = "${Texts.name(ctx, item.poi)}${if (arr == null) "" else " · $arr"}"
            val alongs = if (routeMode) items.filter { x -> x.poi.id == item.poi.id && x.along != null }
                .mapNotNull { it.along } else emptyList()
            byId[item.poi.id] = Symbol.POI(item.poi.id, item.poi.lat, item.poi.lon, item.poi.category.karooType, t, alongs)
        }
        val next = byId.values.toList()
        if (next != _mapSymbols.value) _mapSymbols.value = next
    }

    /**
     * 5.5 m/s is used until the tracker has a moving average.
     */
    private fun speed(): Double = tracker.avgMovingSpeed() ?: 5.5

    /**
     * The estimate from distance and speed is checked against p.week to give the status.
     */
    private fun arrival(p: Poi, distanceM: Double, now: Long): Arrival =
        ArrivalCalc.status(p.week, ArrivalCalc.at(now, distanceM, speed()))

    @Synchronized
    internal fun recomputePlan() {
        // Without an active route the plan is cleared; an already empty plan is left alone to
        // avoid an extra emission.
        val r = route?.takeIf { routeModeOn } ?: run {
            if (_state.value.plan.isNotEmpty()) {
                _state.value = _state.value.copy(plan = emptyList())
            }
            return
        }
        lastPlanT = System.currentTimeMillis()
        val s = app.settings.value
        val profile = s.profileFor(karooProfileId ?: s.activeKarooProfileId)
        ensureCorridor(r, profile)
        val prog = progress
        // Without progress, the plan starts at the route end the rider departs from: 0 going
        // forward, the full length when reversed.
        val startM = prog?.along ?: if (direction > 0) 0.0 else r.length
        val plan = RoutePlan.build(
            corridor, r.length,
            startM, direction,
            lastPlanT, speed(), profile,
        )
        val cur = _state.value
        val remaining = if (direction > 0) r.length - startM else startM
        _state.value = cur.copy(
            routeMode = true, routeName = routeName,
            profileName = profile.name, plan = plan,
            routeLengthM = r.length, routeRemainingM = remaining,
        )
    }

    /** Free (false) or route (true) list; route mode shows only while a route is followed. */
    fun setRouteMode(on: Boolean) {
        routeModeOn = on
        // The next fix is processed in the chosen mode regardless of the throttle.
        lastProcessT = 0
        // Route mode is reported only when a route also exists.
        _state.value = _state.value.copy(routeMode = on && route != null)
        scope?.launch { recomputePlan() }
    }

    fun navigateTo(p: Poi) {
        val ctx = app.localized()
        app.karoo.dispatch(
            LaunchPinDrop(
                Symbol.POI(p.id, p.lat, p.lon, p.category.karooType, Texts.name(ctx, p))
            )
        )
    }

    /**
     * Falls back to the first place ahead and returns false when there is neither.
     */
    fun navigateToLastAlert(): Boolean {
        // Bez ostatniego alertu: pierwsze miejsce przed nami.
        val last = _state.value.lastAlert
            ?: _state.value.upcoming.firstOrNull { it.distance > 0 }?.poi
            ?: return false
        navigateTo(last); return true
    }

    /**
     * Suppresses alerts for 3 600 000 ms, one hour, from now.
     */
    fun muteForHour() { policy.mutedUntilMs = System.currentTimeMillis() + 3_600_000L }

    fun markStop() { tracker.markStop() }

    // Testowa pętla po Krakowie.
    fun simulateRoute(name: String) {
        // A closed loop whose first and last points match.
        val encoded = Geo.encodePolyline(
            doubleArrayOf(50.0617, 50.054, 50.047, 50.042, 50.030, 50.0203, 50.005, 49.976, 49.985, 50.010, 50.030, 50.052, 50.0617),
            doubleArrayOf(19.9373, 19.933, 19.918, 19.895, 19.860, 19.8205, 19.825, 19.828, 19.870, 19.900, 19.925, 19.940, 19.9373),
        )
        // Runs on its own scope, outside start and stop, and sets the route after 1.5 s.
        CoroutineScope(Dispatchers.Default).launch {
            delay(1500)
            setRoute(encoded, name.ifBlank { "Kraków – Tyniec" }, reversed = false)
        }
    }

    fun simulateLocation(lat: Double, lon: Double) {
        CoroutineScope(Dispatchers.Default).launch {
            // Feeds the same position every 5 s, 120 times, only while the engine's scope exists.
            repeat(120) { delay(5000); if (scope != null) onLocation(lat, lon) }
        }
    }
}
