/*
 * Stand-in for the native handwriting recognizer library "MazecRecognizer" (libMazecRecognizer.so)
 * and its dictionary lib/libja_JP_w_context.so, which can't be had. It implements the natives of
 * com.velrelor.mazec.recognizer.core.TUAT.TUATRecognizerJNIFunc and hands the recognition of each
 * character on to Debian's zinnia; the "dictionary" is a zinnia model (tegaki-zinnia-japanese's
 * handwriting-ja.model) that the build or the start places at the path createDictionary is given.
 *
 * Handles are small ints into one static table (0 means none or failure). Recognition splits the
 * context's strokes, in writing order, into character blocks (strokes whose horizontal extents
 * overlap or nearly do) and classifies each block scaled to its own box. Every block is top-level.
 * Blocks and candidates belong to their recognition result and are freed with it.
 */
#include <jni.h>
#include <zinnia.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_velrelor_mazec_recognizer_core_TUAT_TUATRecognizerJNIFunc_##name

#define MAX_HANDLES 65536
#define MAX_FILTERS 16
#define MAX_KEEP 20     /* candidates kept per block */
#define BOX 300         /* zinnia's canvas; a block is scaled into it with a margin */
#define MARGIN 30

enum { K_FREE, K_ENGINE, K_DIC, K_FILTER, K_CONTEXT, K_RESULT, K_ITER, K_BLOCK, K_CAND };

typedef struct { int n; jint *x, *y; } Stroke;
typedef struct {
    int nstrokes, cap;
    Stroke *strokes;
    int top, base;          /* guidelines; base <= top means none */
    int hDic;
    int nfilters, hFilters[MAX_FILTERS];
} Context;
typedef struct { int n; jint *cps; int ideographs; } Filter;    /* cps sorted */
typedef struct { jchar text[2]; int len; float score; } Cand;
typedef struct { int handle, first, last, n; Cand cands[MAX_KEEP]; int hCands[MAX_KEEP]; } Block;
typedef struct { int n; Block *blocks; } Result;
typedef struct { int hResult, pos; } Iter;

static struct { int kind; void *p; } slots[MAX_HANDLES];
static int lastSlot = 0;
static pthread_mutex_t slotLock = PTHREAD_MUTEX_INITIALIZER;

static int put(int kind, void *p) {
    int h = 0, i;
    if (p == NULL) return 0;
    pthread_mutex_lock(&slotLock);
    for (i = 1; i < MAX_HANDLES; i++) {
        int c = (lastSlot + i) % MAX_HANDLES;
        if (c != 0 && slots[c].kind == K_FREE) {
            slots[c].kind = kind;
            slots[c].p = p;
            h = lastSlot = c;
            break;
        }
    }
    pthread_mutex_unlock(&slotLock);
    return h;
}

static void *get(int h, int kind) {
    void *p = NULL;
    pthread_mutex_lock(&slotLock);
    if (h > 0 && h < MAX_HANDLES && slots[h].kind == kind) p = slots[h].p;
    pthread_mutex_unlock(&slotLock);
    return p;
}

/* Frees the slot and returns what it held, or NULL when h is not of that kind. */
static void *take(int h, int kind) {
    void *p = NULL;
    pthread_mutex_lock(&slotLock);
    if (h > 0 && h < MAX_HANDLES && slots[h].kind == kind) {
        p = slots[h].p;
        slots[h].kind = K_FREE;
        slots[h].p = NULL;
    }
    pthread_mutex_unlock(&slotLock);
    return p;
}

static int cmpCp(const void *a, const void *b) {
    jint x = *(const jint *)a, y = *(const jint *)b;
    return x < y ? -1 : x > y;
}

static jint utf8Decode(const char *s) {
    const unsigned char *u = (const unsigned char *)s;
    if (u[0] < 0x80) return u[0];
    if (u[0] < 0xE0) return ((u[0] & 0x1F) << 6) | (u[1] & 0x3F);
    if (u[0] < 0xF0) return ((u[0] & 0x0F) << 12) | ((u[1] & 0x3F) << 6) | (u[2] & 0x3F);
    return ((u[0] & 0x07) << 18) | ((u[1] & 0x3F) << 12) | ((u[2] & 0x3F) << 6) | (u[3] & 0x3F);
}

static int isIdeograph(jint cp) {
    return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF) || cp == 0x3005;
}

/* A candidate passes when any attached filter allows it, or when no filter is attached. */
static int allowed(Context *ctx, jint cp) {
    int i, any = 0;
    for (i = 0; i < ctx->nfilters; i++) {
        Filter *f = get(ctx->hFilters[i], K_FILTER);
        if (f == NULL) continue;
        any = 1;
        if (f->ideographs ? isIdeograph(cp)
                : bsearch(&cp, f->cps, f->n, sizeof(jint), cmpCp) != NULL) return 1;
    }
    return !any;
}

static void clearContextStrokes(Context *ctx) {
    int i;
    for (i = 0; i < ctx->nstrokes; i++) {
        free(ctx->strokes[i].x);
        free(ctx->strokes[i].y);
    }
    ctx->nstrokes = 0;
}

static void bounds(Context *ctx, int from, int to, int *x0, int *y0, int *x1, int *y1) {
    int i, j;
    *x0 = *y0 = 0x7FFFFFFF;
    *x1 = *y1 = -0x7FFFFFFF;
    for (i = from; i <= to; i++) {
        Stroke *s = &ctx->strokes[i];
        for (j = 0; j < s->n; j++) {
            if (s->x[j] < *x0) *x0 = s->x[j];
            if (s->x[j] > *x1) *x1 = s->x[j];
            if (s->y[j] < *y0) *y0 = s->y[j];
            if (s->y[j] > *y1) *y1 = s->y[j];
        }
    }
}

static void addCandidate(Block *b, zinnia_result_t *res, size_t k) {
    jint cp = utf8Decode(zinnia_result_value(res, k));
    Cand *c = &b->cands[b->n++];
    c->score = zinnia_result_score(res, k);
    if (cp >= 0x10000) {
        c->text[0] = (jchar)(0xD800 + ((cp - 0x10000) >> 10));
        c->text[1] = (jchar)(0xDC00 + ((cp - 0x10000) & 0x3FF));
        c->len = 2;
    } else {
        c->text[0] = (jchar)cp;
        c->len = 1;
    }
}

/* Classifies strokes first..last scaled into zinnia's box and keeps the allowed candidates. */
static void classify(zinnia_recognizer_t *rec, Context *ctx, Block *b) {
    int x0, y0, x1, y1, i, j;
    size_t k, count, nbest = ctx->nfilters > 0 ? zinnia_recognizer_size(rec) : MAX_KEEP;
    zinnia_character_t *ch = zinnia_character_new();
    zinnia_result_t *res;
    double size, scale;

    bounds(ctx, b->first, b->last, &x0, &y0, &x1, &y1);
    size = (x1 - x0 > y1 - y0) ? x1 - x0 : y1 - y0;
    scale = (BOX - 2 * MARGIN) / (size > 0 ? size : 1);
    zinnia_character_set_width(ch, BOX);
    zinnia_character_set_height(ch, BOX);
    for (i = b->first; i <= b->last; i++) {
        Stroke *s = &ctx->strokes[i];
        for (j = 0; j < s->n; j++) {
            zinnia_character_add(ch, i - b->first,
                    (int)(BOX / 2 + (s->x[j] - (x0 + x1) / 2.0) * scale),
                    (int)(BOX / 2 + (s->y[j] - (y0 + y1) / 2.0) * scale));
        }
    }
    res = zinnia_recognizer_classify(rec, ch, nbest);
    count = res ? zinnia_result_size(res) : 0;
    b->n = 0;
    for (k = 0; k < count && b->n < MAX_KEEP; k++) {
        if (allowed(ctx, utf8Decode(zinnia_result_value(res, k)))) addCandidate(b, res, k);
    }
    /* No block is left without a candidate: the best unfiltered one stands in. */
    if (b->n == 0 && count > 0) addCandidate(b, res, 0);
    if (res != NULL) zinnia_result_destroy(res);
    zinnia_character_destroy(ch);
}

JNIEXPORT jint JNICALL FN(createEngineHandle)(JNIEnv *env, jclass cls) {
    return put(K_ENGINE, strdup(""));
}

JNIEXPORT jint JNICALL FN(createEngineHandleWithPath)(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    int h = put(K_ENGINE, strdup(p ? p : ""));
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return h;
}

JNIEXPORT jint JNICALL FN(destroyEngineHandle)(JNIEnv *env, jclass cls, jint h) {
    char *path = take(h, K_ENGINE);
    free(path);
    return path ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(createDictionary)(JNIEnv *env, jclass cls, jint hEngine, jstring path) {
    const char *p;
    zinnia_recognizer_t *rec;
    int h = 0;
    if (get(hEngine, K_ENGINE) == NULL || path == NULL) return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    rec = zinnia_recognizer_new();
    if (zinnia_recognizer_open(rec, p)) h = put(K_DIC, rec);
    if (h == 0) zinnia_recognizer_destroy(rec);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return h;
}

JNIEXPORT jint JNICALL FN(destroyDictionary)(JNIEnv *env, jclass cls, jint h) {
    zinnia_recognizer_t *rec = take(h, K_DIC);
    if (rec == NULL) return -1;
    zinnia_recognizer_destroy(rec);
    return 0;
}

JNIEXPORT jint JNICALL FN(createFilterWithCharacters)(JNIEnv *env, jclass cls, jint hEngine, jstring chars) {
    Filter *f;
    const jchar *s;
    jsize len, i;
    int h;
    if (get(hEngine, K_ENGINE) == NULL || chars == NULL) return 0;
    len = (*env)->GetStringLength(env, chars);
    s = (*env)->GetStringChars(env, chars, NULL);
    f = calloc(1, sizeof(Filter));
    f->cps = malloc((len + 1) * sizeof(jint));
    for (i = 0; i < len; i++) {
        jint cp = s[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < len && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (s[++i] - 0xDC00);
        }
        f->cps[f->n++] = cp;
    }
    (*env)->ReleaseStringChars(env, chars, s);
    qsort(f->cps, f->n, sizeof(jint), cmpCp);
    h = put(K_FILTER, f);
    if (h == 0) {
        free(f->cps);
        free(f);
    }
    return h;
}

/* Category ids 4 and 5 are the ones TUATRecognizerFactory.loadFilter gives for kanji. */
JNIEXPORT jint JNICALL FN(createFilterWithCategory)(JNIEnv *env, jclass cls, jint hEngine, jint id) {
    Filter *f;
    int h;
    if (get(hEngine, K_ENGINE) == NULL || (id != 4 && id != 5)) return 0;
    f = calloc(1, sizeof(Filter));
    f->ideographs = 1;
    h = put(K_FILTER, f);
    if (h == 0) free(f);
    return h;
}

JNIEXPORT jint JNICALL FN(destroyFilter)(JNIEnv *env, jclass cls, jint h) {
    Filter *f = take(h, K_FILTER);
    if (f == NULL) return -1;
    free(f->cps);
    free(f);
    return 0;
}

JNIEXPORT jint JNICALL FN(createContextHandle)(JNIEnv *env, jclass cls, jint hEngine) {
    Context *ctx;
    int h;
    if (get(hEngine, K_ENGINE) == NULL) return 0;
    ctx = calloc(1, sizeof(Context));
    h = put(K_CONTEXT, ctx);
    if (h == 0) free(ctx);
    return h;
}

JNIEXPORT jint JNICALL FN(destroyContextHandle)(JNIEnv *env, jclass cls, jint h) {
    Context *ctx = take(h, K_CONTEXT);
    if (ctx == NULL) return -1;
    clearContextStrokes(ctx);
    free(ctx->strokes);
    free(ctx);
    return 0;
}

JNIEXPORT jint JNICALL FN(attachDictionary)(JNIEnv *env, jclass cls, jint hContext, jint hDic) {
    Context *ctx = get(hContext, K_CONTEXT);
    if (ctx == NULL || get(hDic, K_DIC) == NULL) return -1;
    ctx->hDic = hDic;
    return 0;
}

JNIEXPORT jint JNICALL FN(attachFilter)(JNIEnv *env, jclass cls, jint hContext, jint hFilter) {
    Context *ctx = get(hContext, K_CONTEXT);
    if (ctx == NULL || get(hFilter, K_FILTER) == NULL || ctx->nfilters == MAX_FILTERS) return -1;
    ctx->hFilters[ctx->nfilters++] = hFilter;
    return 0;
}

JNIEXPORT jint JNICALL FN(detachAllFilters)(JNIEnv *env, jclass cls, jint hContext) {
    Context *ctx = get(hContext, K_CONTEXT);
    if (ctx == NULL) return -1;
    ctx->nfilters = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(setGuidelines)(JNIEnv *env, jclass cls, jint hContext, jint top, jint base) {
    Context *ctx = get(hContext, K_CONTEXT);
    if (ctx == NULL || base <= top) return -1;
    ctx->top = top;
    ctx->base = base;
    return 0;
}

/* One call adds one stroke. */
JNIEXPORT jint JNICALL FN(addPoints)(JNIEnv *env, jclass cls, jint hContext, jintArray xs, jintArray ys, jint count) {
    Context *ctx = get(hContext, K_CONTEXT);
    Stroke *s;
    if (ctx == NULL || xs == NULL || ys == NULL || count <= 0
            || count > (*env)->GetArrayLength(env, xs) || count > (*env)->GetArrayLength(env, ys)) return -1;
    if (ctx->nstrokes == ctx->cap) {
        ctx->cap = ctx->cap ? ctx->cap * 2 : 16;
        ctx->strokes = realloc(ctx->strokes, ctx->cap * sizeof(Stroke));
    }
    s = &ctx->strokes[ctx->nstrokes++];
    s->n = count;
    s->x = malloc(count * sizeof(jint));
    s->y = malloc(count * sizeof(jint));
    (*env)->GetIntArrayRegion(env, xs, 0, count, s->x);
    (*env)->GetIntArrayRegion(env, ys, 0, count, s->y);
    return 0;
}

JNIEXPORT jint JNICALL FN(clearStrokes)(JNIEnv *env, jclass cls, jint hContext) {
    Context *ctx = get(hContext, K_CONTEXT);
    if (ctx == NULL) return -1;
    clearContextStrokes(ctx);
    return 0;
}

JNIEXPORT jint JNICALL FN(destroyRecognitionResult)(JNIEnv *env, jclass cls, jint h);

/*
 * A stroke joins the current block when its horizontal extent overlaps the block's, or lies
 * within a third of the line height of it while the two stay narrower than 1.4 line heights. The
 * line height is the guidelines' or, without them, the height of all strokes.
 */
JNIEXPORT jint JNICALL FN(recognize)(JNIEnv *env, jclass cls, jint hEngine, jint hContext) {
    Context *ctx = get(hContext, K_CONTEXT);
    zinnia_recognizer_t *rec = ctx ? get(ctx->hDic, K_DIC) : NULL;
    Result *r;
    int i, j, h, lineHeight, bx0 = 0, bx1 = 0, x0, y0, x1, y1;

    if (get(hEngine, K_ENGINE) == NULL || rec == NULL) return 0;
    r = calloc(1, sizeof(Result));
    r->blocks = calloc(ctx->nstrokes + 1, sizeof(Block));
    h = put(K_RESULT, r);
    if (h == 0) {
        free(r->blocks);
        free(r);
        return 0;
    }
    bounds(ctx, 0, ctx->nstrokes - 1, &x0, &y0, &x1, &y1);
    lineHeight = ctx->base > ctx->top ? ctx->base - ctx->top : ctx->nstrokes > 0 ? y1 - y0 : 1;
    if (lineHeight < 1) lineHeight = 1;
    for (i = 0; i < ctx->nstrokes; i++) {
        int gap, width;
        bounds(ctx, i, i, &x0, &y0, &x1, &y1);
        gap = (x0 - bx1 > bx0 - x1) ? x0 - bx1 : bx0 - x1;
        width = (x1 > bx1 ? x1 : bx1) - (x0 < bx0 ? x0 : bx0);
        if (i > 0 && (gap <= 0 || (gap * 3 < lineHeight && width * 10 <= lineHeight * 14))) {
            r->blocks[r->n - 1].last = i;
            if (x0 < bx0) bx0 = x0;
            if (x1 > bx1) bx1 = x1;
        } else {
            r->blocks[r->n].first = r->blocks[r->n].last = i;
            r->n++;
            bx0 = x0;
            bx1 = x1;
        }
    }
    for (i = 0; i < r->n; i++) {
        Block *b = &r->blocks[i];
        classify(rec, ctx, b);
        b->handle = put(K_BLOCK, b);
        for (j = 0; j < b->n; j++) b->hCands[j] = put(K_CAND, &b->cands[j]);
        if (b->handle == 0 || (b->n > 0 && b->hCands[b->n - 1] == 0)) {
            FN(destroyRecognitionResult)(env, cls, h);
            return 0;
        }
    }
    return h;
}

JNIEXPORT jint JNICALL FN(destroyRecognitionResult)(JNIEnv *env, jclass cls, jint h) {
    Result *r = take(h, K_RESULT);
    int i, j;
    if (r == NULL) return -1;
    for (i = 0; i < r->n; i++) {
        take(r->blocks[i].handle, K_BLOCK);
        for (j = 0; j < r->blocks[i].n; j++) take(r->blocks[i].hCands[j], K_CAND);
    }
    free(r->blocks);
    free(r);
    return 0;
}

JNIEXPORT jintArray JNICALL FN(getTopLevelBlockNumbers)(JNIEnv *env, jclass cls, jint hResult) {
    Result *r = get(hResult, K_RESULT);
    jintArray a;
    jint i;
    if (r == NULL) return NULL;
    a = (*env)->NewIntArray(env, r->n);
    for (i = 0; a != NULL && i < r->n; i++) (*env)->SetIntArrayRegion(env, a, i, 1, &i);
    return a;
}

JNIEXPORT jstring JNICALL FN(getTopLevelText)(JNIEnv *env, jclass cls, jint hResult) {
    Result *r = get(hResult, K_RESULT);
    jchar *buf;
    jstring s;
    int i, len = 0;
    if (r == NULL) return NULL;
    buf = malloc((2 * r->n + 1) * sizeof(jchar));
    for (i = 0; i < r->n; i++) {
        if (r->blocks[i].n == 0) continue;
        memcpy(buf + len, r->blocks[i].cands[0].text, r->blocks[i].cands[0].len * sizeof(jchar));
        len += r->blocks[i].cands[0].len;
    }
    s = (*env)->NewString(env, buf, len);
    free(buf);
    return s;
}

JNIEXPORT jint JNICALL FN(getBlockIterator)(JNIEnv *env, jclass cls, jint hResult) {
    Iter *it;
    int h;
    if (get(hResult, K_RESULT) == NULL) return 0;
    it = calloc(1, sizeof(Iter));
    it->hResult = hResult;
    h = put(K_ITER, it);
    if (h == 0) free(it);
    return h;
}

JNIEXPORT jint JNICALL FN(hasNextBlock)(JNIEnv *env, jclass cls, jint hIterator) {
    Iter *it = get(hIterator, K_ITER);
    Result *r = it ? get(it->hResult, K_RESULT) : NULL;
    return r != NULL && it->pos < r->n;
}

JNIEXPORT jint JNICALL FN(nextBlock)(JNIEnv *env, jclass cls, jint hIterator) {
    Iter *it = get(hIterator, K_ITER);
    Result *r = it ? get(it->hResult, K_RESULT) : NULL;
    if (r == NULL || it->pos >= r->n) return 0;
    return r->blocks[it->pos++].handle;
}

JNIEXPORT jint JNICALL FN(stopBlockIteration)(JNIEnv *env, jclass cls, jint hIterator) {
    Iter *it = take(hIterator, K_ITER);
    free(it);
    return it ? 0 : -1;
}

/* The block stays with its result, which frees it. */
JNIEXPORT jint JNICALL FN(destroyBlock)(JNIEnv *env, jclass cls, jint hBlock) {
    return get(hBlock, K_BLOCK) ? 0 : -1;
}

JNIEXPORT jobject JNICALL FN(getBlockInfo)(JNIEnv *env, jclass cls, jint hBlock) {
    Block *b = get(hBlock, K_BLOCK);
    jclass c;
    if (b == NULL) return NULL;
    c = (*env)->FindClass(env, "com/velrelor/mazec/recognizer/core/TUAT/BlockInfo");
    if (c == NULL) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II)V"), b->first, b->last);
}

JNIEXPORT jintArray JNICALL FN(getCandidates)(JNIEnv *env, jclass cls, jint hBlock) {
    Block *b = get(hBlock, K_BLOCK);
    jintArray a;
    if (b == NULL) return NULL;
    a = (*env)->NewIntArray(env, b->n);
    if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, b->n, b->hCands);
    return a;
}

JNIEXPORT jobject JNICALL FN(getCandidate)(JNIEnv *env, jclass cls, jint hCandidate) {
    Cand *cand = get(hCandidate, K_CAND);
    jclass c;
    jstring text;
    if (cand == NULL) return NULL;
    c = (*env)->FindClass(env, "com/velrelor/mazec/recognizer/HwCandidate");
    text = (*env)->NewString(env, cand->text, cand->len);
    if (c == NULL || text == NULL) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;F)V"),
            text, cand->score);
}
