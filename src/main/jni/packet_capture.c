/*
 * Native capture library of PacketCaptureService: writes every packet read from the VPN's TUN
 * descriptor into a pcap file (raw IP link type), one record a read, stamped with its time.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define PCAP_MAGIC 0xa1b2c3d4
#define PCAP_VERSION_MAJOR 2
#define PCAP_VERSION_MINOR 4
#define PCAP_SNAPLEN 65535
#define LINKTYPE_RAW 101
/* How long a wait for a packet lasts before the stop request is looked at again. */
#define POLL_TIMEOUT_MS 100

struct pcap_file_header {
	uint32_t magic;
	uint16_t version_major;
	uint16_t version_minor;
	int32_t thiszone;
	uint32_t sigfigs;
	uint32_t snaplen;
	uint32_t linktype;
};

struct pcap_record_header {
	uint32_t ts_sec;
	uint32_t ts_usec;
	uint32_t incl_len;
	uint32_t orig_len;
};

static char *pcap_file_name;
static volatile int stop_requested;

JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_setPCapFileName(JNIEnv *env, jobject thiz, jstring filename)
{
	free(pcap_file_name);
	pcap_file_name = NULL;
	if (filename != NULL) {
		const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
		pcap_file_name = strdup(name);
		(*env)->ReleaseStringUTFChars(env, filename, name);
	}
}

JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_startCapture(JNIEnv *env, jobject thiz, jint fd)
{
	static unsigned char packet[PCAP_SNAPLEN];
	struct pcap_file_header header = {
		PCAP_MAGIC, PCAP_VERSION_MAJOR, PCAP_VERSION_MINOR, 0, 0, PCAP_SNAPLEN, LINKTYPE_RAW
	};
	FILE *out;

	stop_requested = 0;
	if (pcap_file_name == NULL || (out = fopen(pcap_file_name, "wb")) == NULL) {
		return;
	}
	fwrite(&header, sizeof header, 1, out);
	fflush(out);

	while (!stop_requested) {
		struct pollfd pfd = { fd, POLLIN, 0 };
		int ready = poll(&pfd, 1, POLL_TIMEOUT_MS);
		if (ready < 0 && errno != EINTR) {
			break;
		}
		if (ready <= 0) {
			continue;
		}
		ssize_t length = read(fd, packet, sizeof packet);
		if (length < 0 && (errno == EINTR || errno == EAGAIN)) {
			continue;
		}
		if (length <= 0) {
			break; /* the descriptor has ended */
		}
		struct timeval now;
		gettimeofday(&now, NULL);
		struct pcap_record_header record = {
			(uint32_t) now.tv_sec, (uint32_t) now.tv_usec, (uint32_t) length, (uint32_t) length
		};
		fwrite(&record, sizeof record, 1, out);
		fwrite(packet, 1, (size_t) length, out);
		fflush(out);
	}
	fclose(out);
}

JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_stopCapture(JNIEnv *env, jobject thiz)
{
	stop_requested = 1;
}
