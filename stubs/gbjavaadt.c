/*
 * Stand-in for the native library gbjavaadt and the arbitrator behind it, which can't be had here.
 * It is not the real one: it keeps a small table of connections in this process and answers the
 * commands that the Java classes send from the records that SELECT gives it. It holds no licence,
 * so INIT answers ADT_S_EVALUATION.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ADT_S_OK                        0
#define ADT_E_MEMORY_ERROR              1701
#define ADT_E_INVALID_IMQL_SYNTAX       1714
#define ADT_S_EVALUATION                1715
#define ADT_E_ARBITRATOR_MEMORY_ERROR   1743
#define ADT_E_INVALID_QUERY_SUPPLIED    1752

#define MAX_CONNECTIONS                 16

typedef struct
    {
    int                 open;
    char               *text;       /* the selection, each record ended by a zero */
    char              **records;
    int                 count;
    int                 position;   /* the next record GETNRECS hands out */
    } connection;

static connection       connections[MAX_CONNECTIONS];
static pthread_mutex_t  lock = PTHREAD_MUTEX_INITIALIZER;

static void             drop_selection(connection *c)
    {
    free(c->text);
    free(c->records);
    c->text     = NULL;
    c->records  = NULL;
    c->count    = 0;
    c->position = 0;
    }

static char            *trim(char *s)
    {
    char               *end = s + strlen(s);
    while (isspace((unsigned char) *s))
        s++;
    while ( (end > s) && isspace((unsigned char) end[-1]) )
        *--end = '\0';
    return s;
    }

/* Copies text and its terminating zero into out, or answers ADT_E_MEMORY_ERROR where they do not fit. */
static int              answer(char *out, jsize size, jsize *length, const char *text, int status)
    {
    size_t              needed = strlen(text) + 1;
    if (needed > (size_t) size)
        return ADT_E_MEMORY_ERROR;
    memcpy(out, text, needed);
    *length = (jsize) needed;
    return status;
    }

/* The text after SELECT, less enclosing brackets, split at commas, becomes the selection. */
static int              select_records(connection *c, const char *rest)
    {
    char               *text = strdup(rest);
    char               *values = trim(text), *p;
    size_t              n = strlen(values);
    int                 i;

    if ( (n >= 2) && ('(' == values[0]) && (')' == values[n - 1]) )
        {
        values[n - 1] = '\0';
        values = trim(values + 1);
        }
    if ('\0' == *values)
        {
        free(text);
        return ADT_E_INVALID_IMQL_SYNTAX;
        }
    drop_selection(c);
    c->text = text;
    c->count = 1;
    for (p = values; *p; p++)
        if (',' == *p)
            c->count++;
    c->records = malloc(c->count * sizeof(char *));
    for (i = 0; i < c->count; i++)
        {
        p = strchr(values, ',');
        if (p)
            *p++ = '\0';
        c->records[i] = trim(values);
        values = p;
        }
    return ADT_S_OK;
    }

/* The next count records from the read position, joined by newlines; the position moves past them. */
static int              next_records(connection *c, const char *rest, char *out, jsize size, jsize *length)
    {
    const char         *comma = strchr(rest, ',');
    long                count = comma ? strtol(comma + 1, NULL, 10) : 0;
    char               *text;
    int                 last, i, status;
    size_t              n = 1;

    if (count <= 0)
        return ADT_E_INVALID_IMQL_SYNTAX;
    last = (count < c->count - c->position) ? c->position + (int) count : c->count;
    for (i = c->position; i < last; i++)
        n += strlen(c->records[i]) + 1;
    text = calloc(n, 1);
    for (i = c->position; i < last; i++)
        {
        if (i > c->position)
            strcat(text, "\n");
        strcat(text, c->records[i]);
        }
    status = answer(out, size, length, text, ADT_S_OK);
    if (ADT_S_OK == status)
        c->position = last;
    free(text);
    return status;
    }

static int              run(const char *command, jlong *handle, char *out, jsize size, jsize *length)
    {
    char                name[32], sizes[32];
    size_t              n = 0, longest = 0, joined = 0;
    connection         *c;
    int                 i;

    /* The command's name by the rule of JADTConnection.getCommand. */
    while (isspace((unsigned char) *command))
        command++;
    while ( *command && ((0 == n) || ((' ' != *command) && ('(' != *command))) )
        {
        if (n + 1 < sizeof name)
            name[n++] = (char) toupper((unsigned char) *command);
        command++;
        }
    while ( (n > 0) && isspace((unsigned char) name[n - 1]) )
        n--;
    name[n] = '\0';

    if (0 == strcmp(name, "INIT"))
        {
        for (i = 0; (i < MAX_CONNECTIONS) && connections[i].open; i++)
            ;
        if (MAX_CONNECTIONS == i)
            return ADT_E_ARBITRATOR_MEMORY_ERROR;
        connections[i].open = 1;
        *handle = i;
        return answer(out, size, length, "", ADT_S_EVALUATION);
        }
    if ( (*handle < 0) || (*handle >= MAX_CONNECTIONS) || !connections[*handle].open )
        return ADT_E_INVALID_QUERY_SUPPLIED;
    c = &connections[*handle];

    if (0 == strcmp(name, "SELECT"))
        {
        int             status = select_records(c, command);
        return (ADT_S_OK == status) ? answer(out, size, length, "", status) : status;
        }
    if (0 == strcmp(name, "GETRETURNSIZE"))
        {
        for (i = 0; i < c->count; i++)
            {
            n = strlen(c->records[i]);
            longest = (n > longest) ? n : longest;
            joined += n + (i > 0 ? 1 : 0);
            }
        snprintf(sizes, sizeof sizes, "%05zu%05zu%05d", longest, joined, c->count);
        return answer(out, size, length, sizes, ADT_S_OK);
        }
    if (0 == strcmp(name, "GETNRECS"))
        return next_records(c, command, out, size, length);
    if (0 == strcmp(name, "TERM"))
        {
        drop_selection(c);
        c->open = 0;
        return answer(out, size, length, "", ADT_S_OK);
        }
    return ADT_E_INVALID_IMQL_SYNTAX;
    }

JNIEXPORT jint JNICALL  Java_com_renvovo_javaadt_ADTManager_Initialise(JNIEnv *env, jclass cls, jint arbitrator_mode, jlong arbitrator_arg)
    {
    return ADT_S_OK;
    }

JNIEXPORT void JNICALL  Java_com_renvovo_javaadt_ADTManager_Terminate(JNIEnv *env, jobject self)
    {
    int                 i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_CONNECTIONS; i++)
        {
        drop_selection(&connections[i]);
        connections[i].open = 0;
        }
    pthread_mutex_unlock(&lock);
    }

/* Writes the return text and the status, as decimal text, into the caller's buffers; the handle goes back in output_handle. */
JNIEXPORT jint JNICALL  Java_com_renvovo_javaadt_JADTConnection_CallADT(JNIEnv *env, jobject self, jstring str_command, jbyteArray return_buffer, jbyteArray reply, jlongArray output_handle)
    {
    jsize               size = (*env)->GetArrayLength(env, return_buffer);
    jsize               reply_size = (*env)->GetArrayLength(env, reply);
    jsize               length = 0;
    char               *out = calloc(size + 1, 1);
    const char         *command = (*env)->GetStringUTFChars(env, str_command, NULL);
    char                code[16];
    jlong               handle;
    int                 status;
    size_t              n;

    (*env)->GetLongArrayRegion(env, output_handle, 0, 1, &handle);
    pthread_mutex_lock(&lock);
    status = run(command, &handle, out, size, &length);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, str_command, command);

    (*env)->SetByteArrayRegion(env, return_buffer, 0, length, (const jbyte *) out);
    (*env)->SetLongArrayRegion(env, output_handle, 0, 1, &handle);
    n = (size_t) snprintf(code, sizeof code, "%d", status) + 1;
    (*env)->SetByteArrayRegion(env, reply, 0, (jsize) (n < (size_t) reply_size ? n : (size_t) reply_size), (const jbyte *) code);
    free(out);
    return status;
    }
