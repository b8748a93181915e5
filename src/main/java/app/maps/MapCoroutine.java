/*
 * Packs ten small coroutine bodies into one SuspendLambda class, and the kind field chooses which
 * body runs. invoke calls create to build a fresh instance for the argument and continuation, then
 * runs invokeSuspend on it with Unit. Kinds 1 to 6 work on a MapObjects kept in receiver: they
 * build circle, polygon or polyline options, forward a touch event to the map view, report the map
 * type, or resolve a plugin call with the visible bounds. Kinds 0, 7, 8 and 9 take receiver from
 * the invoke argument: they run a preferences callback, compare store versions, run an initializer
 * that parent cancellation can interrupt, or test preference keys against a set. No body suspends;
 * each returns its value directly.
 */
package app.maps;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

import app.binder.BaseProxy;
import kotlin.jvm.functions.Function2;
import app.collections.ArrayConversions;
import app.collections.Iterables;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import app.coroutinejobs.Jobs;
import app.coroutinejobs.ThreadState;
import app.coroutinelambda.SuspendLambda;
import app.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import app.coroutinestate.CoroutineSingletons;
import app.datastore.StoreData;
import app.datastore.StoreState;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import com.google.android.gms.common.internal.Preconditions;
import app.json.JsonConversions;
import app.keysets.KeySets;
import kotlin.jvm.functions.Function0;
import app.mapcontrol.MapController;
import app.mapdelegate.MapDelegateProxy;
import app.mapoptions.CircleOptions;
import app.mapoptions.PatternItem;
import app.mapoptions.PatternSegment;
import app.mapoptions.PolygonOptions;
import app.mapoptions.PolylineOptions;
import app.mapoptions.StyleSpanOption;
import app.mapoptions.VisibleRegion;
import app.preferences.PreferenceKey;
import app.preferences.Preferences;
import app.results.Failures;

import com.getcapacitor.PluginCall;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class MapCoroutine extends SuspendLambda implements Function2 {
    // Selects which of the lambda bodies below this instance runs.
    public final int kind;
    /**
     * For kinds 1 to 6 this holds the MapObjects given to the four-argument constructor. For kinds
     * 0, 7, 8 and 9, create sets it to the value argument.
     */
    public Object receiver;
    /**
     * Holds the per-kind input, which invokeSuspend casts by kind: a callback, circle, polygon or
     * polyline item, motion event, plugin call, store state, initializer or key set.
     */
    public final Object getInput;

    public MapCoroutine(MapObjects objects, Object input, Continuation continuation, int kind) {
        // The arity of 2 matches the two-argument invoke this class implements.
        super(2, continuation);
        this.kind = kind;
        this.receiver = objects;
        this.getInput = input;
    }

    /**
     * This constructor leaves receiver null, and create fills it in afterwards for the kinds that
     * take it from the argument.
     */
    public MapCoroutine(Object input, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.getInput = input;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.kind) {
            case 0:
                MapCoroutine mapCoroutine = new MapCoroutine((Function1) this.getInput, continuation, 0);
                mapCoroutine.receiver = value;
                return mapCoroutine;
            case 1:
                MapCoroutine mapCoroutine2 = new MapCoroutine((MapObjects)this.receiver, (CircleItem)this.getInput, continuation, 1);
                return mapCoroutine2;
            case 2:
                MapCoroutine mapCoroutine3 = new MapCoroutine((MapObjects)this.receiver, (PolygonItem)this.getInput, continuation, 2);
                return mapCoroutine3;
            case 3:
                MapCoroutine mapCoroutine4 = new MapCoroutine((MapObjects)this.receiver,(PolylineItem)this.getInput, continuation, 3);
                return mapCoroutine4;
            case 4:
                MapCoroutine mapCoroutine5 = new MapCoroutine((MapObjects)this.receiver,(MotionEvent)this.getInput, continuation, 4);
                return mapCoroutine5;
            case 5:
                MapCoroutine mapCoroutine6 = new MapCoroutine((MapObjects)this.receiver,(Function2)this.getInput, continuation, 5);
                return mapCoroutine6;
            case 6:
                MapCoroutine mapCoroutine7 = new MapCoroutine((MapObjects)this.receiver,(PluginCall)this.getInput, continuation, 6);
                return mapCoroutine7;
            case 7:
                MapCoroutine mapCoroutine8 = new MapCoroutine((StoreState)this.getInput, continuation, 7);
                mapCoroutine8.receiver = value;
                return mapCoroutine8;
            case 8:
                MapCoroutine mapCoroutine9 = new MapCoroutine((Function0)this.getInput,continuation,8);
                mapCoroutine9.receiver = value;
                return mapCoroutine9;
            // Any kind outside 0 to 8 becomes kind 9 in the copy.
            default:
                MapCoroutine mapCoroutine10 = new MapCoroutine((Set)this.getInput, continuation, 9);
                mapCoroutine10.receiver = value;
                return mapCoroutine10;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Integer num;
        Object incomplete = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.kind) {
            case 0:
                Failures.throwOnFailure(result);
                ((Function1) this.getInput).invoke((Preferences) this.receiver);
                return Unit.INSTANCE;
            // Builds circle options. Defaults are set first: stroke width 10, the stroke colour
            // constant, fill 0, visible, not clickable. Fill, stroke colour, stroke width,
            // z-index, clickability and radius are then overwritten from the item. Visibility
            // stays true and the stroke pattern stays null.
            case 1:
                Failures.throwOnFailure(result);
                MapObjects objects = (MapObjects) this.receiver;
                CircleItem markerItem = (CircleItem) this.getInput;
                // This throws NullPointerException if receiver is null, before any options are
                // built.
                objects.getClass();
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center = null;
                circleOptions.radius = 0.0d;
                circleOptions.strokeWidth = 10.0f;
                circleOptions.strokeColor = -16777216;
                circleOptions.fillColor = 0;
                circleOptions.zIndex = 0.0f;
                circleOptions.visible = true;
                circleOptions.clickable = false;
                circleOptions.strokePattern = null;
                circleOptions.fillColor = markerItem.fillColor;
                circleOptions.strokeColor = markerItem.strokeColor;
                circleOptions.strokeWidth = markerItem.strokeWidth;
                circleOptions.zIndex = markerItem.zIndex;
                circleOptions.clickable = markerItem.clickable;
                circleOptions.radius = markerItem.radius;
                LatLng latLng = markerItem.latLng;
                // A null centre throws here, so no options are returned without a centre.
                Preconditions.checkNotNull(latLng, "center must not be null.");
                circleOptions.center = latLng;
                return circleOptions;
            case 2:
                Failures.throwOnFailure(result);
                MapObjects objects2 = (MapObjects) this.receiver;
                PolygonItem polygonItem = (PolygonItem) this.getInput;
                objects2.getClass();
                PolygonOptions polygonOptions = new PolygonOptions();
                // Stroke and fill values are copied as given; unlike polylines, the stroke width
                // is not scaled by density.
                polygonOptions.strokePattern = polygonItem.strokePattern;
                polygonOptions.strokeColor = polygonItem.strokeColor;
                polygonOptions.strokeWidth = polygonItem.strokeWidth;
                polygonOptions.zIndex = polygonItem.zIndex;
                polygonOptions.clickable = polygonItem.clickable;
                polygonOptions.fillColor = polygonItem.fillColor;
                ArrayList points = polygonItem.points;
                int size = points.size();
                int i = 0;
                // Counts the rings processed so far, so only the first ring sees 0. With three
                // rings, ring 0 fills the outline points and rings 1 and 2 become two holes. An
                // empty list produces neither an outline nor holes.
                float f2 = 0.0f;
                // The first ring is the outline, every later one a hole.
                while (i < size) {
                    Object ring = points.get(i);
                    i++;
                    List list = (List) ring;
                    // Outline points are null-checked one by one. For a hole, only the list itself
                    // is checked before its points are copied into a new list.
                    if (f2 == 0.0f) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            LatLng latLng2 = (LatLng) it.next();
                            Preconditions.checkNotNull(latLng2, "point must not be null.");
                            polygonOptions.points.add(latLng2);
                        }
                    } else {
                        Preconditions.checkNotNull(list, "points must not be null.");
                        ArrayList arrayList = new ArrayList();
                        Iterator it2 = list.iterator();
                        while (it2.hasNext()) {
                            LatLng latLng3 = (LatLng) it2.next();
                            arrayList.add(latLng3);
                        }
                        polygonOptions.holes.add(arrayList);
                    }
                    f2 += 1.0f;
                }
                return polygonOptions;
            case 3:
                Failures.throwOnFailure(result);
                MapObjects objects3 = (MapObjects) this.receiver;
                PolylineItem polylineItem = (PolylineItem) this.getInput;
                objects3.getClass();
                PolylineOptions polylineOptions = new PolylineOptions();
                // Input widths are scaled by screen density: a width of 4 at density 2.5 becomes
                // 10.
                polylineOptions.strokeWidth = polylineItem.strokeWidth * objects3.settings.density;
                polylineOptions.strokeColor = polylineItem.strokeColor;
                polylineOptions.geodesic = polylineItem.geodesic;
                polylineOptions.pattern = polylineItem.pattern;
                polylineOptions.zIndex = polylineItem.zIndex;
                if (polylineItem.dotted) {
                    float density = objects3.settings.density;
                    // The dotted pattern is two segments of types 0 and 1, with lengths 12 and 9
                    // times the density. At density 2 they are 24 and 18 long. This replaces
                    // strokePattern only; the copied pattern field is left as it is.
                    polylineOptions.strokePattern = ArrayConversions.asList(new PatternItem[]{new PatternSegment(0, 12.0f * density), new PatternSegment(1, density * 9.0f)});
                }
                ArrayList points2 = polylineItem.points;
                int size2 = points2.size();
                int i10 = 0;
                while (i10 < size2) {
                    Object point = points2.get(i10);
                    i10++;
                    LatLng latLng4 = (LatLng) point;
                    List list2 = polylineOptions.points;
                    Preconditions.checkNotNull(list2, "point must not be null.");
                    list2.add(latLng4);
                }
                ArrayList styleSpans = polylineItem.styleSpans;
                int size3 = styleSpans.size();
                // A span with a segment count becomes StyleSpanOption(color, segments), and one
                // without becomes StyleSpanOption(color).
                for (int i11 = 0; i11 < size3; i11++) {
                    Object span = styleSpans.get(i11);
                    StyleSpan styleSpan = (StyleSpan) span;
                    Double segments = styleSpan.getSegments();
                    int color = styleSpan.getColor();
                    List list3 = polylineOptions.spans;
                    if (segments != null) {
                        list3.add(new StyleSpanOption(color, segments.doubleValue()));
                    } else {
                        list3.add(new StyleSpanOption(color));
                    }
                }
                return polylineOptions;
            // The event arrives in the coordinates of the bounding rectangle, and subtracting its
            // left and top shifts it into the map view's space. An event at (150, 300) with left
            // 50 and top 100 becomes (100, 200). The passed event object itself is changed.
            case 4:
                Failures.throwOnFailure(result);
                MapObjects objects4 = (MapObjects) this.receiver;
                Rect rect = objects4.getBoundingRect();
                int top = rect.top;
                int left = rect.left;
                MotionEvent motionEvent = (MotionEvent) this.getInput;
                motionEvent.setLocation(motionEvent.getX() - left, motionEvent.getY() - top);
                objects4.mapView.dispatchTouchEvent(motionEvent);
                return Unit.INSTANCE;
            // Reports the current map type by name to the callback, with null as the second
            // argument.
            case 5:
                Failures.throwOnFailure(result);
                MapController map = ((MapObjects) this.receiver).googleMap;
                if (map == null) {
                    num = null;
                } else {
                    try {
                        BaseProxy proxy = (MapDelegateProxy) map.delegate;
                        // The reply carries a single int, which is read before the parcel is
                        // recycled. A RemoteException is wrapped and rethrown.
                        Parcel parcel = proxy.transact(proxy.obtainData(), 15);
                        int readInt = parcel.readInt();
                        parcel.recycle();
                        num = new Integer(readInt);
                    } catch (RemoteException e) {
                        throw new androidx.fragment.app.t_2(e);
                    }
                }
                // The code is mapped to a name: 1 Normal, 4 Hybrid, 2 Satellite, 3 Terrain, 0
                // None. A null map or any other code also gives "Normal".
                String str = "Normal";
                if (num != null && num.intValue() == 1) {
                    str = "Normal";
                } else if (num != null && num.intValue() == 4) {
                    str = "Hybrid";
                } else if (num != null && num.intValue() == 2) {
                    str = "Satellite";
                } else if (num != null && num.intValue() == 3) {
                    str = "Terrain";
                } else if (num != null && num.intValue() == 0) {
                    str = "None";
                }
                ((Function2) this.getInput).invoke(str, null);
                return Unit.INSTANCE;
            case 6:
                Failures.throwOnFailure(result);
                MapController map2 = ((MapObjects) this.receiver).googleMap;
                // Each null along the chain (map, region or bounds) falls through to the exception
                // below.
                VisibleRegion region = map2 == null ? null : map2.getProjection().getVisibleRegion();
                LatLngBounds latLngBounds = region == null ? null : region.latLngBounds;
                if (latLngBounds != null) {
                    // The plugin call is resolved only when bounds exist.
                    com.getcapacitor.JSObject json = JsonConversions.boundsToJson(latLngBounds);
                    ((PluginCall) this.getInput).resolve(json);
                    return Unit.INSTANCE;
                }
                // When no bounds are available, the call is not resolved and a MapsException with
                // an empty message is thrown instead.
                throw new MapsException("");
            case 7:
                Failures.throwOnFailure(result);
                StoreState state = (StoreState) this.receiver;
                // Returns true only when the receiver is a StoreData whose version is at most the
                // input's version. Versions 3 against 5 give true, and 6 against 5 gives false.
                // Any other StoreState gives false.
                return (state instanceof StoreData) && state.version <= ((StoreState) this.getInput).version;
            case 8:
                Failures.throwOnFailure(result);
                CoroutineContext context = ((CoroutineScope) this.receiver).getCoroutineContext();
                Function0 initializer = (Function0) this.getInput;
                // Runs the initializer so that cancelling the surrounding job interrupts the thread.
                try {
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    ThreadState threadState = new ThreadState();
                    // Registers threadState as a completion handler on the job of the scope's
                    // context, so that job's completion can act on this thread while the
                    // initializer runs.
                    threadState.cancelHandle = Jobs.invokeOnCompletion(Jobs.getJob(context), true, threadState);
                    AtomicIntegerFieldUpdater stateUpdater = ThreadState.STATE;
                    int current;
                    // A state of 0 leaves the loop through a compare-and-set that keeps it at 0.
                    // States 2 and 3 break out directly. Any other value goes to invalidState.
                    do {
                        current = stateUpdater.get(threadState);
                        if (current != 0) {
                            if (current != 2 && current != 3) {
                                ThreadState.invalidState(current);
                                throw null;
                            }
                            break;
                        }
                    } while (!stateUpdater.compareAndSet(threadState, current, 0));
                    try {
                        initializer.invoke();
                    } finally {
                        // Runs whether the initializer returns or throws, so the interrupt
                        // handling is always cleared before leaving.
                        threadState.clearInterrupt();
                    }
                    return Unit.INSTANCE;
                } catch (InterruptedException e3) {
                    throw (CancellationException) new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e3);
                }
            default:
                Failures.throwOnFailure(result);
                // Collects the names of every key currently stored in the receiver's preferences.
                Set<PreferenceKey> keySet = ((Preferences) this.receiver).asMap().keySet();
                ArrayList arrayList2 = new ArrayList(Iterables.sizeOrDefault(keySet, 10));
                Iterator it3 = keySet.iterator();
                while (it3.hasNext()) {
                    arrayList2.add(((PreferenceKey) it3.next()).name);
                }
                Set set = (Set) this.getInput;
                // The KeySets.ALL marker always gives true. An empty set gives false. Otherwise
                // the result is true as soon as one name in the set is missing from the stored
                // keys. With stored keys {a, b}, the set {a, c} gives true and {a} gives false.
                if (set != KeySets.ALL) {
                    if (set == null || !set.isEmpty()) {
                        Iterator it4 = set.iterator();
                        while (it4.hasNext()) {
                            if (!arrayList2.contains((String) it4.next())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return true;
        }
    }

    @Override
    public final Object invoke(Object arg, Object continuation) {
        switch (this.kind) {
            case 0:
                return ((MapCoroutine) create((Preferences) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 6:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 7:
                return ((MapCoroutine) create((StoreState) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 8:
                return ((MapCoroutine) create((CoroutineScope) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((MapCoroutine) create((Preferences) arg, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }
}
