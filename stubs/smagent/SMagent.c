/*
 * Stand-in for the native SMagent library and the RAID arrays behind it, which can't be had
 * here (see the README). It implements UTMDevice's native methods over plain files:
 * each regular file in the folder named by SMAGENT_DEVICES is one LUN, a disk image of
 * 512-byte blocks, and its path is the device name. A file whose block 512 holds the UTM
 * signature is a UTM LUN, and reads and writes at its token access LBA and at the tokens
 * issued are answered by a plain controller that echoes each command's data as its reply.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define BLOCK_SIZE 512
#define SIGNATURE_LBA 512
#define MAX_HANDLES 4096

static const char SIGNATURE[] = "Universal Transport Mechanism LUN";
static const char MAGIC_COOKIE[] =
   "|MagicCookieEnablesfeaturesforRAIDManagement|"
   " |tnemeganaMDIARrofserutaefselbanEeikooCcigaM|"
   " UTM UTM UTM UTM    MTU MTU MTU MTU $";

/* What the controller keeps for an open handle */
struct lun {
   char *path;
   int token_pending;     /* a token request waits for its read at access_lba */
   long access_lba;
   int token;             /* the token issued, 0 for none */
   int host_tag;          /* host tag of the command written at the token */
   int status_reads;      /* reads at the token since the command */
   unsigned char *reply;
   int reply_length, reply_sent;
};

static struct lun luns[MAX_HANDLES];
static int next_token = 0x10000;

static void throw_io(JNIEnv *env, const char *message)
{
   (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static int get_int(const unsigned char *p)
{
   return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

static void put_int(unsigned char *p, int value)
{
   p[0] = value >> 24; p[1] = value >> 16; p[2] = value >> 8; p[3] = value;
}

static struct lun *lun_of(JNIEnv *env, jint handle)
{
   if (handle < 0 || handle >= MAX_HANDLES || luns[handle].path == NULL) {
      throw_io(env, "bad handle");
      return NULL;
   }
   return &luns[handle];
}

/* The file's UTM signature block, or 0 when it has none */
static int read_signature(int fd, unsigned char *block)
{
   return pread(fd, block, BLOCK_SIZE, (off_t)SIGNATURE_LBA * BLOCK_SIZE) == BLOCK_SIZE
      && memcmp(block + 52, SIGNATURE, strlen(SIGNATURE)) == 0;
}

/* The paths of the regular files in SMAGENT_DEVICES, sorted; null when there are none */
static jobjectArray list_devices(JNIEnv *env)
{
   const char *dir = getenv("SMAGENT_DEVICES");
   struct dirent **entries;
   int count = dir ? scandir(dir, &entries, NULL, alphasort) : -1;
   char path[PATH_MAX];
   struct stat st;
   jobjectArray names = NULL;
   struct dirent *entry;
   int i, files = 0;

   for (i = 0; i < count; i++) {            /* the regular files go first, in order */
      snprintf(path, sizeof path, "%s/%s", dir, entries[i]->d_name);
      if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
         entry = entries[files];
         entries[files++] = entries[i];
         entries[i] = entry;
      }
   }
   if (files > 0)
      names = (*env)->NewObjectArray(env, files, (*env)->FindClass(env, "java/lang/String"), NULL);
   for (i = 0; i < files; i++) {
      snprintf(path, sizeof path, "%s/%s", dir, entries[i]->d_name);
      jstring name = (*env)->NewStringUTF(env, path);
      (*env)->SetObjectArrayElement(env, names, i, name);
      (*env)->DeleteLocalRef(env, name);
   }
   for (i = 0; i < count; i++)
      free(entries[i]);
   if (count >= 0)
      free(entries);
   return names;
}

JNIEXPORT jobjectArray JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates(JNIEnv *env, jclass cls)
{
   return list_devices(env);
}

JNIEXPORT jobjectArray JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices(JNIEnv *env, jclass cls)
{
   return list_devices(env);
}

JNIEXPORT jint JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(JNIEnv *env, jobject self, jstring device)
{
   const char *path = (*env)->GetStringUTFChars(env, device, NULL);
   int fd = open(path, O_RDWR);

   if (fd < 0 || fd >= MAX_HANDLES) {
      throw_io(env, fd < 0 ? strerror(errno) : "too many open devices");
      if (fd >= 0)
         close(fd);
   } else {
      memset(&luns[fd], 0, sizeof luns[fd]);
      luns[fd].path = strdup(path);
   }
   (*env)->ReleaseStringUTFChars(env, device, path);
   return fd;
}

JNIEXPORT jint JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeOpenx(JNIEnv *env, jobject self, jstring device)
{
   return Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(env, self, device);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeClose(JNIEnv *env, jobject self, jint handle)
{
   if (handle < 0 || handle >= MAX_HANDLES || luns[handle].path == NULL)
      return;
   free(luns[handle].path);
   free(luns[handle].reply);
   memset(&luns[handle], 0, sizeof luns[handle]);
   close(handle);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeRead(JNIEnv *env, jobject self, jint handle,
                                                  jlong lba, jbyteArray block, jint length)
{
   struct lun *lun = lun_of(env, handle);
   int size = length * BLOCK_SIZE;
   unsigned char *data;

   if (lun == NULL)
      return;
   data = calloc(size, 1);
   if (lun->token_pending && lba == lun->access_lba) {
      lun->token_pending = 0;
      put_int(data + 40, 2);                      /* token issued */
      put_int(data + 52, lun->token);
   } else if (lun->token != 0 && lba == lun->token && lun->status_reads < 2) {
      put_int(data + 32, lun->host_tag);
      put_int(data + 40, lun->status_reads == 0); /* in progress, then complete */
      if (lun->status_reads++ == 1) {
         lun->reply_sent = lun->reply_length < BLOCK_SIZE - 52 ? lun->reply_length : BLOCK_SIZE - 52;
         put_int(data + 48, lun->reply_length);
         memcpy(data + 52, lun->reply, lun->reply_sent);
      }
   } else if (lun->token != 0 && lba == lun->token) {
      int rest = lun->reply_length - lun->reply_sent;
      if (rest > size)
         rest = size;
      memcpy(data, lun->reply + lun->reply_sent, rest);
      lun->reply_sent += rest;
   } else if (pread(handle, data, size, (off_t)lba * BLOCK_SIZE) != size) {
      free(data);
      throw_io(env, "read failed");
      return;
   }
   (*env)->SetByteArrayRegion(env, block, 0, size, (jbyte *)data);
   free(data);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeWrite(JNIEnv *env, jobject self, jint handle,
                                                   jlong lba, jbyteArray block, jint length)
{
   struct lun *lun = lun_of(env, handle);
   int size = length * BLOCK_SIZE;
   unsigned char *data, signature[BLOCK_SIZE];

   if (lun == NULL)
      return;
   data = malloc(size);
   (*env)->GetByteArrayRegion(env, block, 0, size, (jbyte *)data);
   if ((*env)->ExceptionCheck(env)) {
      free(data);
      return;
   }
   if (size > 0 && memcmp(data, MAGIC_COOKIE, strlen(MAGIC_COOKIE)) == 0
       && read_signature(handle, signature) && get_int(signature + 93) == lba) {
      lun->token_pending = 1;
      lun->access_lba = lba;
      lun->token = next_token++;
   } else if (lun->token != 0 && lba == lun->token && size > 184) {
      int data_length = (data[132] << 8) | data[133];
      free(lun->reply);
      lun->reply_length = data_length < size - 184 ? data_length : size - 184;
      lun->reply = malloc(lun->reply_length + 1);
      memcpy(lun->reply, data + 184, lun->reply_length);
      lun->host_tag = get_int(data + 160);
      lun->status_reads = 0;
   } else if (pwrite(handle, data, size, (off_t)lba * BLOCK_SIZE) != size) {
      throw_io(env, "write failed");
   }
   free(data);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry(JNIEnv *env, jobject self, jint handle,
                                                           jbyteArray lun_number, jbyteArray data,
                                                           jint page_code)
{
   struct lun *lun = lun_of(env, handle);
   unsigned char reply[260] = { 0 }, signature[BLOCK_SIZE];
   const char *serial;

   if (lun == NULL)
      return;
   if (page_code == 0) {
      reply[2] = 5;                               /* SPC-3 */
      reply[4] = 31;                              /* additional length */
      memcpy(reply + 8, "ZALTEVO ", 8);
      memcpy(reply + 16, read_signature(handle, signature) ? "UTM LUN         "
                                                           : "DISK            ", 16);
      memcpy(reply + 32, "0001", 4);
      (*env)->SetByteArrayRegion(env, data, 0, 36, (jbyte *)reply);
   } else if (page_code == 0x80) {
      serial = strrchr(lun->path, '/') ? strrchr(lun->path, '/') + 1 : lun->path;
      reply[1] = 0x80;
      reply[3] = strlen(serial) < 255 ? strlen(serial) : 255;
      memcpy(reply + 4, serial, reply[3]);
      (*env)->SetByteArrayRegion(env, data, 0, 4 + reply[3], (jbyte *)reply);
   } else {
      throw_io(env, "unsupported INQUIRY page");
   }
}

JNIEXPORT jstring JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetOSNameForLUN(JNIEnv *env, jobject self, jint type,
                                                             jstring info, jstring extra)
{
   const char *dir = getenv("SMAGENT_DEVICES");
   const char *serial;
   char path[PATH_MAX];
   struct stat st;
   int found;

   if (dir == NULL || info == NULL)
      return NULL;
   serial = (*env)->GetStringUTFChars(env, info, NULL);
   snprintf(path, sizeof path, "%s/%s", dir, serial);
   found = strchr(serial, '/') == NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode);
   (*env)->ReleaseStringUTFChars(env, info, serial);
   return found ? (*env)->NewStringUTF(env, path) : NULL;
}
